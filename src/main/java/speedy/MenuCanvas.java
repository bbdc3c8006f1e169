/*
 * Draws the game's start menu on a full-screen canvas and turns key presses into menu moves,
 * option changes and the hand-off to the game or to exit. A background image is drawn once into an
 * off-screen buffer and soft key bars are drawn over it. paint copies the buffer, then writes the
 * label rows of the current screen on top. The byte screen picks a row of both labels and
 * softKeys, while itemCount and selected bound and mark the visible rows. Nothing but the
 * background shows until the first key press, and the chosen settings stay in fields until they
 * are handed back to the midlet.
 */
package speedy;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas {
    /**
     * Receives the chosen settings on new game or quit, and supplies the highscore array that the
     * highscores screen reads.
     */
    private speedy_2 midlet;
    /**
     * Off-screen image holding the background and soft key bars; paint copies it every time, so a
     * change of screen must redraw it through refreshMenu.
     */
    private Image backBuffer;
    private Graphics backGraphics;

    private Image background = null;

    /**
     * False until the first key press; until then paint shows only the buffer, and the first key
     * only reveals the menu.
     */
    private boolean started = false;
    /**
     * Row index into both labels and softKeys, so every value it takes must exist in both tables.
     */
    private byte screen=0;
    private boolean soundOn;
    private byte mode;

    /**
     * Set once a new game starts and the tables are dropped; keyPressed then ignores every key, so
     * no null table is read.
     */
    private boolean destroyed=false;
    private byte level=1,speed=1;

	private static int textColor=		0xa1abb1;

	private static int highlightColor=	0xdddd00;
	private static int bgColor=			0x94000000;

    /**
     * Rows are indexed by screen and columns by item; several entries are rewritten at run time to
     * show the current sound, mode, level, speed and highscore.
     */
    private String[][] labels={
    		{"NEW GAME","MODE: SPEED","OPTIONS","HIGHSCORES","INSTRUCTIONS","ABOUT"},
    		{"SOUND OFF","SPEED","LEVEL","","",""},
    		{"HIGHSCORES","MODE:","LEVEL","SPEED","",""},
    		{"UP","DOWN","LEFT","RIGHT","DEFAULT","",""},
    		{"SPEEDY","ver 1.0 NS30","COPYRIGHT 2003","EIGON LTD","WWW.EIGON.COM",""},
    		{"","","","","","",""},
    		{"INSTRUCTIONS:","THE GAME HAS","3 DIFFERENT","GAME MODES.","SPEED, MEMORY","AND REACTION."},
    		{"SPEED MODE:","REACT BY","PRESSING THE","BUTTONS IN","THE RIGHT","ORDER."},
    		{"MEMORY MODE:","REMEMBER THE","RIGHT ORDER","OF THE BUTTONS.","","",""},
    		{"REACTION MODE:","REACT BY","PRESSING THE","RIGHT BUTTON.","THE TIME IS","IN MILLISECONDS."},
    		{"KEYS:","KEY '1' IS THE","TOP LEFT AND","KEY '9' IS THE","BOTTOM RIGHT","LIGHT"}};

    /**
     * Number of label rows painted, and the bound at which up and down selection wraps.
     */
    private byte itemCount=6;
    private byte selected = 0;
    /**
     * Which stored score the highscores screen shows, from 0 to 10, matching the index into
     * midlet.enkat.
     */
    private byte scoreIndex = 0;

    /**
     * Left and right soft key captions for each screen; an empty left caption also suppresses the
     * left bar.
     */
    private String[][] softKeys={
    		{"SELECT","QUIT"},
    		{"SELECT","BACK"},
    		{"NEXT","BACK"},
    		{"","",},
    		{"","BACK"},
    		{"MORE","BACK"},{"MORE","BACK"},{"MORE","BACK"},{"MORE","BACK"},{"MORE","BACK"},{"MORE","BACK"}};

    public MenuCanvas(speedy_2 midlet, byte mode, boolean soundOn,byte level, byte speed) {
        this.midlet = midlet;
        this.mode=mode;
        this.soundOn=soundOn;
        this.level=level;
        this.speed=speed;
        // Seeds the option labels from the stored values, so the menu opens showing the current
        // state.
        if(this.soundOn==true)labels[1][0]="SOUND ON";
        else labels[1][0]="SOUND OFF";
    	labels[1][2]="LEVEL "+level;
    	labels[1][1]="SPEED "+speed;

    	// Mode 0 is speed and 2 is reaction; any other value shows as memory, matching the mode
    	// cycle in keyPressed.
    	if(mode==0)labels[0][1]="MODE: SPEED";
        else if(mode==2)labels[0][1]="MODE: REACTION";
    	else labels[0][1]="MODE: MEMORY";
        // The buffer must exist before renderBackground, which draws through backGraphics.
        createBackBuffer();
        try{
        // If the image cannot be loaded, the midlet is asked to end.
        background=Image.createImage("/speedy3510.png");
        }catch(Exception e){midlet.notifyDestroyed();}
    	renderBackground();
    }

    public void paint(Graphics g) {
        //Näytöt:
        //0=päänäyttö
        //1=options
    	//2=highscores
    	//3=ei käytössä
    	//4=about
    	//6-10=ohjeet
        //tausta piirtuu
    	drawBackBuffer(g);
        if (!started) {
            return;
        }
        // teksti
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Row i is drawn at i*(height/8+1) from the top; with a height of 80 the rows sit at 0,
        // 11, 22 and so on.
        for (byte i=0;i<itemCount;i++){
        	// Highscores, about and instruction pages draw every row in the highlight colour,
        	// while the menu and options screens highlight only the selected row.
        	if(screen==2||screen>3)g.setColor(highlightColor);
        	else g.setColor(textColor);
        	if(selected==i)g.setColor(highlightColor);
        	g.drawString(labels[screen][i],getWidth()/2, i*(getHeight()/8+1), Graphics.HCENTER | Graphics.TOP);
        }
    }

    //piirtää puskurista
    private void drawBackBuffer(Graphics g) {
        if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    //piirtää taustan
    public void renderBackground() {
    	// The font set on the buffer graphics is the one drawSoftKeys later uses for its captions.
    	backGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Covers the whole buffer with the background image, wiping the soft key bars of the
        // previous screen.
        backGraphics.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);


    }

    //luo puskurin
    private void createBackBuffer() {
        backBuffer = Image.createImage(getWidth(),getHeight());
        backGraphics = backBuffer.getGraphics();
    }

    //päivittää menun
    private void refreshMenu(){
    	//piirtää tuorella kuvalla
    	renderBackground();
    	// Soft keys are drawn after the background wipe, so the buffer does not keep the captions
    	// of the previous screen.
    	drawSoftKeys();
    	//päivitetään paintti
    	repaintNow();
    }

    //tilanteen mukaan valinnan tekeminen
    protected void keyPressed(int keyCode) {
    	if(destroyed)return;
    	//ensimmäinen näppäin näyttää valikon
    	if(!started) {
    		// The first key only reveals the menu and soft keys; it selects nothing.
    		started = true;
    		drawSoftKeys();
    		repaintNow();
    		return;
    	}
    	switch(keyCode) {
            //right soft key
    		case KEY_SOFT2:
    			// On the main menu the right key quits, handing over the current settings to be
    			// stored first.
    			if(screen==0) {
    				saveOptions();
    				return;
    			}
    			// Screen 3 returns to options with three rows.
    			if(screen==3) {
    				screen=1;
    				itemCount=3;
    				selected=0;
    				refreshMenu();
    				break;
    			}
    			// Every other screen returns to the main menu; options changed on screen 1 stay
    			// only in fields until a new game or quit hands them over.
    			if(screen>=1) {
    				selected=0;
    				itemCount=6;
    				screen=0;
    				refreshMenu();
    			}
    		break;
            //left soft key
    		case KEY_SOFT1:
    			switch(selected){
    				case 0:
    					if(screen==0){
    						//new game: vapautetaan muisti ja tallennetaan asetukset
            			    destroyed=true;
                            // Tables and images are dropped before the midlet builds the game
                            // canvas, and destroyed keeps later keys from reading the null tables.
                            background=null;
                            backBuffer=null;
                            backGraphics=null;
            		        labels=null;
            		        softKeys=null;
                            System.gc();
                			// With exit false the midlet stores any changed settings and then
                			// starts the game.
                			midlet.tallennaoptiot(mode, soundOn, level, speed, false);
                            return;
    					}
    					if(screen==1){//options: sound
    						soundOn=!soundOn;
    						if(soundOn==true)labels[1][0]="SOUND ON";
    						else labels[1][0]="SOUND OFF";
    						refreshMenu();
    					}else if(screen==2){//highscore screen
    						// Cycles 0 to 10 and wraps: 0 is the memory score, 10 the reaction
    						// score, and 1 to 9 the speed mode scores.
    						scoreIndex++;
    						if(scoreIndex>10)scoreIndex=0;
    						//päivitetään high scoren tila
    						if(scoreIndex==0){
    							labels[2][1]="MODE: MEMORY";
    							labels[2][2]="SCORE: "+midlet.enkat[0];
								labels[2][3]="";
								labels[2][4]="";
    						}else if(scoreIndex==10){
    							labels[2][1]="MODE: REACTION";
    							labels[2][2]="SCORE: "+midlet.enkat[10];
								labels[2][3]="";
								labels[2][4]="";
    						}else{
    							labels[2][1]="MODE: SPEED";
    							// Index 1 to 9 maps back to level and speed, the inverse of
    							// level+3*(speed-1) in the midlet; index 5 gives level (4%3)+1=2
    							// and speed 4/3+1=2.
    							labels[2][2]="LEVEL: "+((scoreIndex-1)%3+1);
    							labels[2][3]="SPEED: "+((scoreIndex-1)/3+1);
    							labels[2][4]="SCORE: "+midlet.enkat[scoreIndex];
    						}
    						refreshMenu();
    					}else if(screen==6){
    						//screen 6: next instructions page
    						selected=0;
    						screen=7;
    						refreshMenu();
    					}else if(screen==7){
    						//screen 7: next instructions page
    						selected=0;
    						screen=8;
    						refreshMenu();
    					}else if(screen==8){
    						//screen 8: next instructions page
    						selected=0;
    						screen=9;
    						refreshMenu();
    					}else if(screen==9){
    						//screen 9: next instructions page
    						selected=0;
    						screen=10;
    						refreshMenu();
    					}else if(screen==10){
    						//screen 10: back to the first instructions page
    						selected=0;
    						screen=6;
    						refreshMenu();
    					}
    				return;
    				case 1:
    					if(screen==0){//mode
    						// Each press moves mode through 0, 1, 2 and back to 0, keeping the
    						// label in step.
    						if(mode==0){mode=1;labels[0][1]="MODE: MEMORY";}
    						else if(mode==1){mode=2;labels[0][1]="MODE: REACTION";}
    						else if(mode==2){mode=0;labels[0][1]="MODE: SPEED";}
    						refreshMenu();
    						break;
    					}
    					if(screen==1){//options: speed
    						// Speed and level each cycle through 1, 2, 3 and back to 1.
    						speed++;
    						if(speed>3)speed=1;
    						labels[1][1]="SPEED "+speed;
    						refreshMenu();
    					}
    				break;
    				case 2:
    					if(screen==0){//options
    						// Screen 0 becomes 1, the options screen.
    						screen++;
    						// Only speed mode offers the speed and level rows; other modes show
    						// just the sound row, and selection wraps within that count.
    						if(mode==0) { itemCount=3;
    						}else { itemCount=1; }
    						selected=0;
    						refreshMenu();
    						break;
    					}
    					if(screen==1){//options: level
    						level++;
    						if(level>3)level=1;
    						labels[1][2]="LEVEL "+level;
    						refreshMenu();
    					}
    				break;
    				case 3:
    					if(screen==0){//highscores
    						screen=2;
    						// The highscores screen always opens on the memory score at index 0.
    						scoreIndex=0;
    						labels[2][1]="MODE: MEMORY";
    						labels[2][2]="SCORE: "+midlet.enkat[0];
    						labels[2][3]="";
    						labels[2][4]="";
    						itemCount=6;
    						selected=0;
    						refreshMenu();
    					}
    				break;
    				case 4:
    					if(screen==0){//instructions
    						selected=0;
    						screen=6;
    						itemCount=6;
    						refreshMenu();
    						break;
    					}
    					if(screen==3){
    						refreshMenu();
    					}
    				break;
    				case 5:
    					if(screen==0){//about
    						itemCount=6;
    						selected=0;
    						screen=4;
    						refreshMenu();
    					}
    				break;
    				default:
    				break;
    			}
			break;
            //down key
    		case -2:
    			// Only the main menu, options and screen 3 let the selection move; other screens
    			// keep row 0 selected.
    			if(screen>=2&&screen!=3)break;
    			selected++;
    			// Moving down past the last row wraps to the first.
    			if(selected==itemCount){selected=0;}
    			repaintNow();
    		break;
    		//up key
    		case -1:
    			if(screen>=2&&screen!=3)break;
    			selected--;
    			// Moving up from the first row wraps to the last.
    			if(selected==-1){selected=(byte) (itemCount-1);}
    			repaintNow();
    		break;
    		default:
			break;
    	}//switch case ends
    }//keyPressed ends
    //päivittää paintin ja vapauttaa käyttämättömän muistin
    private void repaintNow() {
        // serviceRepaints blocks until the pending paint has run, so the screen is current before
        // the key handler returns.
        repaint();
        serviceRepaints(); //kutsuu paintin.
        System.gc();
    }
    //piirtää softkey listat
    private void drawSoftKeys() {
    	//direct draw library / graphics (Nokia)
		DirectGraphics dg=DirectUtils.getDirectGraphics(backGraphics);
		// An image filled with bgColor is drawn over the buffer, and the same colour is set on the
		// direct graphics before the bars are filled.
		Image image = DirectUtils.createImage(96,65,bgColor);
		dg.setARGBColor(bgColor);
		dg.drawImage(image,0,0,Graphics.TOP|Graphics.LEFT,0);
		// Each bar is a third of the width plus twice the padding, and 11 pixels tall; on a width
		// of 96 a bar is 38 wide, the right bar starts at 58, and the captions centre at 19 and
		// 77.
		byte screenPart=3,padding=3,empty=0;
    	// A screen with no left caption gets no left bar.
    	if(softKeys[screen][0]=="")empty=1;
    	if(empty==0)backGraphics.fillRect(0,getHeight()-11,(getWidth()/screenPart)+(padding*2),11);
   		backGraphics.fillRect(((getWidth()-(getWidth()/screenPart))-(padding*2)),
				getHeight()-11,
				(getWidth()/screenPart)+(padding*2),
				11);
        // Captions are drawn in textColor over the bars, one pixel above the bottom edge.
        backGraphics.setColor(textColor);
		backGraphics.drawString(softKeys[screen][0], (getWidth()/(screenPart*2))+padding,
				getHeight()-1,
				Graphics.BOTTOM|Graphics.HCENTER);
		backGraphics.drawString(softKeys[screen][1], (getWidth()-(getWidth()/(screenPart*2)))-padding,
				getHeight()-1,
				Graphics.BOTTOM|Graphics.HCENTER);
    	//updating paint
    	repaint();
    	serviceRepaints();
    	System.gc();
	}//drawSoftKeys ends
    
    /**
     * With exit true the midlet stores any changed settings and then ends.
     */
    private void saveOptions() {
        midlet.tallennaoptiot(mode, soundOn, level, speed, true);
    }
}
