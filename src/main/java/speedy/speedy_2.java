/*
 * Starts the game, keeps its settings and highscores in a record store, and switches the display
 * between the menu canvas and the game canvas. The constructor makes sure the store holds exactly
 * fifteen records, rebuilding it with defaults otherwise, then loads them into fields and shows
 * the menu. The menu hands its settings back through tallennaoptiot, which rewrites only the
 * records that changed and then starts play or quits. play builds the game canvas with the current
 * best score, tallennaenkka stores a new score, and valikko returns to a fresh menu.
 */
package speedy;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class speedy_2 extends MIDlet {

	private MemoryGameCanvas gameScreen; 

	public MenuCanvas alkukuva;
    private Display display;
    /**
     * Record layout: 1 mode, 2 level, 3 speed, 4 to 14 scores, 15 sound, each stored as text.
     */
    private static final String recordName = "optionss2";
    private boolean soundOn;
	private byte level = 1,speed = 1;
    private byte mode = 0;
	/**
	 * Score slots: 0 is memory, 1 to 9 are speed mode by level+3*(speed-1), and 10 is reaction;
	 * slot i is record i+4.
	 */
	public int[] enkat = new int[11];

	public speedy_2() {
		try {
			RecordStore RecStore = RecordStore.openRecordStore(recordName, true);
			//jos näitä asetuksia ei ole, niin tehdään ne
			if(RecStore.getNumRecords() != 15) {
				RecStore.closeRecordStore();
				RecordStore.deleteRecordStore(recordName);
				RecStore = RecordStore.openRecordStore(recordName, true);
				//0. default mode 
				String setting = "0"; //Default: SPEED 
				RecStore.addRecord(setting.getBytes(),0, setting.length());
				//1.level
				setting = "1";
                RecStore.addRecord(setting.getBytes(),0, setting.length());
				//2. speed
				setting = "1";
				RecStore.addRecord(setting.getBytes(),0, setting.length());
				//memory- ja speed-moodien ennätykset: 0
				for(byte i=0;i<10;i++){
					setting = "0";
					RecStore.addRecord(setting.getBytes(),0, setting.length());
				}
				//reaction-moodin ennätys
				setting = "9999";
				RecStore.addRecord(setting.getBytes(),0, setting.length());
				//sound setting: "t" if on
				setting = "f";
				RecStore.addRecord(setting.getBytes(),0, setting.length());						
			}
			//haetaan tallennetut asetukset
			byte[] raw = RecStore.getRecord(1);
			// Values are parsed from text; a record that is not a number throws, and the catch
			// ends the midlet.
			mode = (new Integer(new String(raw))).byteValue();


			raw = RecStore.getRecord(2);
			level = (new Integer(new String(raw))).byteValue();
			
			raw = RecStore.getRecord(3);
			speed = (new Integer(new String(raw))).byteValue();
			
			for(byte i=0;i<11;i++){ //asettaa tallennetut enkat
				raw = RecStore.getRecord(i+4);
				String s = new String(raw);
				enkat[i] = (new Integer(s)).intValue();
			}
			
			raw = RecStore.getRecord(15);
			// Only exactly "f" means off; any other content turns sound on.
			if((new String(raw)).equals("f")) {
				soundOn = false;
			} else {
				soundOn = true;
			}
			RecStore.closeRecordStore();
			
			
			//After controlling that the midlets record store has the 
			//correct records and loading them into the global variables,
			//set the menu
			this.alkukuva = new MenuCanvas(this, mode, soundOn, level, speed);
			Display.getDisplay(this).setCurrent(alkukuva);
		} catch(Exception e) {
			notifyDestroyed();
		}
	}

	public void startApp() {
	}
	public void valikko() {
    	//vapautetaan muistia
    	gameScreen=null;
    	// The game canvas is released before a new menu is built from the current settings.
    	System.gc();
    	//pystytään lataamaan uusia juttuja
		alkukuva = new MenuCanvas(this, mode, soundOn, level, speed);
		Display.getDisplay(this).setCurrent(alkukuva);
	}
	public void pauseApp() {
	}
	public void destroyApp(boolean unconditional) {
	}
	public void quit() {		
		destroyApp(false);
		notifyDestroyed();
	}

	public void tallennaoptiot(byte modetemp, boolean soundOntemp, byte leveltemp, byte speedtemp, boolean exit) {
		alkukuva = null;
		System.gc();
		// Each setting is written only if it differs from the value held, so only changed records
		// are rewritten.
		if(this.soundOn!=soundOntemp) {
			this.soundOn=soundOntemp;
			try {
	            RecordStore RecStore = RecordStore.openRecordStore(recordName, true);
				String setting = "";
				if(this.soundOn)setting = "t";
				else setting = "f";	
				RecStore.setRecord(15, setting.getBytes(),0, setting.length());
				RecStore.closeRecordStore();
			}catch(Exception e1){
				notifyDestroyed();
			}
		}
		if(this.mode != modetemp){
			this.mode = modetemp;
			try {
	            RecordStore RecStore = RecordStore.openRecordStore(recordName, true);
				RecStore=RecordStore.openRecordStore(recordName, true);
				String setting = String.valueOf(mode);
				RecStore.setRecord(1, setting.getBytes(),0, setting.length());
				RecStore.closeRecordStore();
			}catch(Exception e1){notifyDestroyed();}
		}
		
		if((this.level != leveltemp)){
			this.level = leveltemp;
			try {
	            RecordStore RecStore = RecordStore.openRecordStore(recordName, true);
				RecStore=RecordStore.openRecordStore(recordName, true);
				String setting = String.valueOf(level);
				RecStore.setRecord(2, setting.getBytes(),0, setting.length());
				RecStore.closeRecordStore();
			}catch(Exception e1){notifyDestroyed();}
		}
		if((this.speed != speedtemp)){
			this.speed = speedtemp;
			try {
	            RecordStore RecStore = RecordStore.openRecordStore(recordName, true);
				RecStore=RecordStore.openRecordStore(recordName, true);
				String setting = String.valueOf(speed);
				RecStore.setRecord(3, setting.getBytes(),0, setting.length());
				RecStore.closeRecordStore();
			}catch(Exception e1){notifyDestroyed();}
		}
		// exit false comes from new game and starts play; exit true comes from quit on the main
		// menu.
		if(!exit)play();
		else quit();
	}//tallennaoptiot end
	
	
	public	void tallennaenkka(int value){
		try {
        RecordStore RecStore = null;
		String valueText = String.valueOf(value);
		RecStore = RecordStore.openRecordStore(recordName, true);
		byte[] raw=valueText.getBytes();
		// Mode 1 writes record 4, mode 2 writes record 14, and speed mode writes record
		// 4+level+3*(speed-1); level 1 and speed 1 give record 5 and enkat[1].
		if(mode==1){
			RecStore.setRecord(4, raw,0, valueText.length());
			// enkat is kept in step with the store, so the menu and the next game read the new
			// value without reloading.
			enkat[0]=value;
		}else if(mode==2){
			RecStore.setRecord(14, raw,0, valueText.length());
			enkat[10]=value;
		}else{
			RecStore.setRecord(4+level+(3*(speed-1)), raw,0, valueText.length());
			enkat[level+(3*(speed-1))]=value;
		}
		RecStore.closeRecordStore();
		}catch(Exception e1)
        {notifyDestroyed();}	
	}
	
	public void play() {
		if(alkukuva!=null) {
			this.alkukuva = null;
		}
		//vapautetaan muisti
		System.gc();
		
		if(gameScreen!=null)gameScreen = null;
		// The best score for the current mode uses the same index as tallennaenkka; level 3 and
		// speed 2 pick enkat[6].
		int curEnkka = 0;
		if (mode == 1) {
		       curEnkka = enkat[0];
		   } else if (mode == 2) {
		       curEnkka = enkat[10];
		   } else {
		       curEnkka = enkat[level + (3 * (speed - 1))];
		   }
		// The game canvas receives the settings and the current best score for its mode.
		gameScreen = new MemoryGameCanvas(this, mode, soundOn,level,speed, curEnkka);
		Display.getDisplay(this).setCurrent(gameScreen );
	}
}
