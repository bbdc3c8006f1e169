package speedy;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MemoryGameCanvas extends FullCanvas 
{
	private speedy_2 gameMidlet; 
	private Image backBuffer;
	Graphics bufferGraphics;

	// game objects
	
	private Random random = null;
	private Sound sound = new Sound(300, 300L); // 300 Hz for 300 ms
	private TimerTask timerTask = null;
	Timer timer;

	Image tiles[][] = new Image[2][9];
	private Image scoreImage;

	private byte gridRows = 3;  // number of rows
	private int highScore = 0;
	private boolean soundOn = true;
	
	// memory game properties
	
	byte mode;  // 0 = original memory, 1 = repeating sequences, 2 = reflex game
	private boolean gameOver = false;
	private boolean inputLocked = true;
	private static int buttonColor = 0xa1abb1;
	
	// sequence properties
	
	private byte sequence[] = new byte[1002]; 	// if sequence is longer error occurs
	private int round = 1; 
	private int step = 1; 				// original memory
	private int target = 2; 			// sequence
	private int delay = 1000;
	
	private int speedStep = 9;

	
	// reflex timer
	
	long startTime = 0;
	private long pressTime = 0;
	
	// sequencing
	byte currentTile = 0;
	private boolean sequenceDone = false;
	
	private boolean ended = false;
	public boolean running = true; 	// paint limiter when user is on other canvas

	
	 public MemoryGameCanvas(speedy_2 gameMidlet, byte mode, boolean soundOn, byte level, byte speed, int enkka)
	 {
		  	
	 	// game objects //
		this.gameMidlet = gameMidlet;
		this.soundOn = soundOn;
		sound.setGain(255); // loudness
		this.gridRows = level;
		speedStep = speed * 5;
		this.mode = mode;
		this.highScore = enkka;
		random = new Random();
		    		
		// Sequence and reflex modes pick from all 9 tiles, so they always use the full grid.
		if (this.mode != 0)
		{
			this.gridRows = 3;
		}
		createBuffer();
		loadImages();

		this.restart();
	 }

	 
	
	public void hideNotify()
	{
	}
	 
	 public void paint(Graphics g)
	 {	
      g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      
	 }
	 
	 public void restart()
	 {
		bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		ended = false;
		bufferGraphics.setColor(0x000000);
		this.inputLocked = true;
		round = 1;
		step = 1;
		target = 2;
		delay = 1000;
		sequence = null;
		sequence = new byte[1024];
		// Slot 0 is only a placeholder. The drawing code always turns off sequence[round-1], which
		// is index 0 on the first tile.
		sequence[0] = 0;
		// Until the flashing timer replaces it with a random tile, no digit key can match -99. A
		// press before the tile lights therefore counts as a miss.
		if (mode == 2)sequence[round] = -99; // for reflex game we need first -99! 
		currentTile = 0;
		gameOver = false;
		sequenceDone = false;
		drawBoard();
		this.turnOnLights();
		this.repaint();
		
		System.gc();
		
		if(mode == 0) // start timing, this is original memory
		{
			startTimer();
		}
		else // repeat the sequence shown to user, silent time period is different in each round
		{
			// Shifting left then unsigned right clears the sign bit, so the modulo is never
			// negative. The silent wait before the reflex tile is 1000 to 2999 ms.
			if (mode == 2) delay = 1000 + (random.nextInt() << 1 >>> 1) % 2000;
		 	startFlashing();
		 	
		}

		inputLocked = false;
	 }
	 
	 private void createBuffer()
	 {
		// All drawing goes to this image, and paint only copies it to the screen.
		backBuffer = Image.createImage(getWidth(),getHeight());
		bufferGraphics = backBuffer.getGraphics();
	 }
	 
	private void loadImages()
	{
		try
		{
			Image background = Image.createImage("/tausta.png");
			this.scoreImage = Image.createImage("/tulostaulu90.png");
			
			bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);	
			
			// the 9 colors are put in random order
			
			String colors[] = {"/blue", "/green", "/orange", "/red", "/purple", "/cyan", "/dark_green", "/yellow", "/silver"};
		
			String shuffled[] = new String[9];
			
			// shuffling algorithm
			for (byte i = 8; i >= 0; i--)
			{
				// pick a random color from colors[0 -> i]
				byte swapIndex = (byte) ((random.nextInt() << 1 >>> 1) % (i + 1));
				shuffled[i] = colors[swapIndex];  // move the picked color to shuffled[i]
				colors[swapIndex] = colors[i];  // the picked slot gets colors[i], so it stays in the pool for the next rounds
			}
								
			// Only the tiles of the active rows are loaded; drawBoard never touches the rest.
			for (byte i = 0; i < gridRows*3; i++)
			{
				tiles[0][i] = Image.createImage(shuffled[i] + "_off.png");
				tiles[1][i] = Image.createImage(shuffled[i] + "_on.png");
			}
			
			
			background = null;
			
	 
		}
		catch(Exception e)
		{
			System.out.println("kuvien lataus epäonnistui");
		}
	}
	
	 protected void keyPressed(int key)
	 {						
		// Keys are ignored while a restart or game-over screen is being drawn.
		if(inputLocked) return;
		
		turnOnLights();
		
		this.getGameAction(key);
		
		if(gameOver)
		{
			switch(key)
			{
				case KEY_SOFT2: //Right Soft Key, exit
					// Input is locked first because exitGame drops the buffers and images the
					// handlers draw with.
					this.inputLocked = true;
					this.exitGame(); 
					return;
				case KEY_SOFT1: //Left Soft Key, new game
					this.restart();
					return;
				default: return;
			}
		}
		else
		if (key == KEY_SOFT2 || key == KEY_SOFT1)
		{
			if (mode == 0) endGame(0);
			else if (mode == 1) endSequenceGame(0);
			else // reflex game
			{
				// This forces the worst time, 9999 ms, for quitting early.
				pressTime = startTime + 9999;
				endReactionGame();
			}

			return;
		}
			
		if (mode == 0) // memorize algorithm
		{

			boolean success = false;
			switch(key)
			{
				case KEY_NUM1:
					if(sequence[step] == 0)
					{
						step++;
						success = true;
					}
					break;
				case KEY_NUM2:
					if(sequence[step] == 1)
					{
						step++;
						success = true;
					}
					break;
				case KEY_NUM3:
					if(sequence[step] == 2)
					{
						step++;
						success = true;
					}
					break;
				case KEY_NUM4:
					// Keys outside the active rows are ignored and do not end the game.
					if(gridRows < 2) return;
					if(sequence[step] == 3)
					{
						step++;
						success = true;
					}
					break;
				case KEY_NUM5:
					if(gridRows < 2) return;
					if(sequence[step] == 4)
					{
						step++;
						success = true;
					}
					break;
				case KEY_NUM6:
					if(gridRows < 2) return;
					if(sequence[step] == 5)
					{
						step++;
						success = true;
					}
					break;
				case KEY_NUM7:
					if(gridRows < 3) return;
					if(sequence[step] == 6)
					{
						step++;
						success = true;
					}
					break;
				case KEY_NUM8:
					if(gridRows < 3) return;
					if(sequence[step] == 7)
					{
						step++;
						success = true;
					}
					break;
					
				case KEY_NUM9:
					if(gridRows < 3) return;
					if(sequence[step] == 8)
					{
						step++;
						success = true;
					}
					break;
				default: return;
			}
	
			if(success == false)
				this.endGame(key);
			else
				this.showStep();
			
		}
		else if(mode == 1) // repeating sequence
		{
			// key 1 is 49 so we have to subtract 49
			
			if (! sequenceDone) return; // user cannot press keys when game is showing the tiles
		
			switch(key)
			{
				case KEY_NUM1:
				case KEY_NUM2:
				case KEY_NUM3:
				case KEY_NUM4:
				case KEY_NUM5:
				case KEY_NUM6:
				case KEY_NUM7:
				case KEY_NUM8:
				case KEY_NUM9: 
					
					// highlight pressed key
					bufferGraphics.drawImage(tiles[0][currentTile], 20*(currentTile%3)+4, 3+(currentTile/3)*20, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawImage(tiles[1][key - '1'], 20*((key-'1')%3)+4, 3+((key - '1')/3)*20, Graphics.TOP | Graphics.LEFT);
					currentTile = (byte) (key -'1');
					this.repaint();
					playTone((byte) (key - '1'));
					
					if (this.sequence[this.step] == (key - '1'))
					{
						// The sequence fills indices 1..target-1. When the last one is repeated,
						// the next round shows one more tile. The score is target-2, the number of
						// completed rounds.
						if (this.step + 1 == this.target) // end of this round of sequence, increase len and repeat the old + 1 random tile
						{
							this.sequenceDone = false;
							this.target++;
							this.step = 1;
							this.round = 1;
							this.showRound(); 
							this.startFlashing();							
						}
						else this.step ++;
					} else {this.endSequenceGame(key);}
				break;

				default:	break;
			}
		}
		else if (mode == 2) //  REFLEX game
		{  
			// step stays 1 in reflex mode, so this is the single lit tile.
			if (sequence[step] == key - '1') this.pressTime = System.currentTimeMillis();
			else this.pressTime = startTime + 9999;
			
			this.endReactionGame();
		}
			
	 }
	 
	private void showStep()
	{
		// A press ahead of the shown tiles ends the game. Unshown slots hold 0, so key 1 can match
		// them.
		if(this.step > this.round)
		{
			this.endGame(0);
			return;
		}
		
		this.bufferGraphics.drawImage(this.scoreImage, 66, 4, Graphics.TOP | Graphics.LEFT);
		Integer score = new Integer(step -1);
		for (byte i = 0; i < score.toString().length(); i++)
		{
			// Digits are stacked vertically, 12 px apart, and centred on the score board. For "15"
			// the first digit is 12 px above the second.
			bufferGraphics.drawSubstring(score.toString(), i, 1, 76, 4 + getHeight()/2 - (score.toString().length()*12/2) + (i*12), Graphics.HCENTER | Graphics.TOP);
		}
		this.repaint();
	}

	
	private void showRound()
	{
		this.bufferGraphics.drawImage(this.scoreImage, 66, 4, Graphics.TOP | Graphics.LEFT); 
		Integer score = new Integer(target -2);
		
		for (byte i = 0; i < score.toString().length(); i++)
		{					
			bufferGraphics.drawSubstring(score.toString(), i, 1, 76, 4 + getHeight()/2 - (score.toString().length()*12/2) + (i*12), Graphics.HCENTER | Graphics.TOP);
		}
		
		this.repaint();
	}

	
	private void drawBoard()
	{	
		// this is same like loadImages but without the creation of buttons
		// it will be made sure that the background is free from scoredigits as possible
		try
		{
			Image background = Image.createImage("/tausta.png");
			bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		catch(Exception e){}

		this.bufferGraphics.drawImage(this.scoreImage, 66, 4, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("0", 76, 4 + getHeight()/2-6, Graphics.HCENTER | Graphics.TOP);
        
		for (byte i = 0; i < 3; i++)
		{
			bufferGraphics.drawImage(tiles[0][i], 20*i+4, 3, Graphics.TOP | Graphics.LEFT);
			
		}
		
		if(gridRows == 1)return;
		
		for (byte i = 0; i < 3; i++)
		{
			bufferGraphics.drawImage(tiles[0][i+3], 20*i+4, 23, Graphics.TOP | Graphics.LEFT);
			
		}
		
		if (gridRows == 2) return; // 2 rows only, 6 symbols
			
		// third row of 3
		for (byte i = 0; i < 3; i++)
		{
			bufferGraphics.drawImage(tiles[0][i+6], 20*i+4, 43, Graphics.TOP | Graphics.LEFT);
		}
				
	}
	
		
	void startTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

		// A cancelled Timer cannot be scheduled again, so each start needs a new one.
		timer = new Timer();
		timerTask = new TimerTask(){public void run(){System.gc();nextRandomTile();}};
		timer.schedule(timerTask, (delay), delay);  // time
	}

	
	void startFlashing()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		// Reflex mode lights one tile, starts the clock after it is drawn, then cancels its own
		// timer. The other modes turn off the current tile and flash the next one. This runs on
		// the timer thread and draws into the shared back buffer.
		timerTask = new TimerTask(){public void run(){System.gc();if(mode == 2){showNextTile();startTime = System.currentTimeMillis();timer.cancel();timer = null;}else{bufferGraphics.drawImage(tiles[0][currentTile], 20*(currentTile%3)+4, 3+(currentTile/3)*20, Graphics.TOP | Graphics.LEFT); showNextTile();}}};
		timer.schedule(timerTask, (delay), delay);  // time is same in round
	}

	
	final void showNextTile() // starts to show new tile after sequencerepeat time is over
	{	
		if (round == target) // if last tile is shown this time, turn it off and set flag on
		{
			bufferGraphics.drawImage(tiles[0][sequence[round-1]], 20*(sequence[round-1]%3)+4, 3+(sequence[round-1]/3)*20, Graphics.TOP | Graphics.LEFT);
			this.repaint();
			
			sequenceDone = true; // from now on key input is accepted
			timer.cancel();
			timer = null;
			return;
		}

		// turn off the old, if it exists
		bufferGraphics.drawImage(tiles[0][sequence[round-1]], 20*(sequence[round-1]%3)+4, 3+(sequence[round-1]/3)*20, Graphics.TOP | Graphics.LEFT);

 		// The random tile is 0..7, and a repeat is replaced with 8 below. Only the newest tile is
 		// random; earlier ones are kept, so each round replays the old sequence plus one.
 		if(round == target - 1) sequence[round] = (byte) ((random.nextInt() << 1 >>> 1) % 8) ; // if this is next last round, make next random tile

 		if(sequence[round -1] == sequence[round]) sequence[round] = 8; // make sure there isnt same 2 times on row
		
		bufferGraphics.drawImage(tiles[1][sequence[round]], 20*(sequence[round]%3)+4, 3+(sequence[round]/3)*20, Graphics.TOP | Graphics.LEFT);
		this.repaint();
		
		round++;
		// This keeps round inside the 1024-byte sequence array.
		if(round >= 1000)
		{
			this.endGame(0);
		}
		
		this.repaint();
		playTone(sequence[round - 1]); //finally tone is played
	}
	
	

	final void nextRandomTile() // for memorize mode
	{	
		// turn off the old
		bufferGraphics.drawImage(tiles[0][sequence[round-1]], 20*(sequence[round-1]%3)+4, 3+(sequence[round-1]/3)*20, Graphics.TOP | Graphics.LEFT);
		// The random tile is 0 to n-2, where n is gridRows*3. A repeat of the previous tile
		// becomes n-1, so the same tile never lights twice in a row. With 2 rows, 0..4 is drawn
		// and a repeat becomes 5.
		sequence[round] = (byte)((random.nextInt() << 1 >>> 1) % (gridRows*3 -1));

		if(sequence[round -1] == sequence[round])
		{
			sequence[round] = (byte)(gridRows*3 -1);
		}

		bufferGraphics.drawImage(tiles[1][sequence[round]], 20*(sequence[round]%3)+4, 3+(sequence[round]/3)*20, Graphics.TOP | Graphics.LEFT);
		this.repaint();
		
		round++;
		if(round >= 1000)
		{
			this.endGame(0);
		}
		
		this.repaint();
		playTone(sequence[round - 1]);
		// The delay shrinks by speed*5 ms per tile, down to 160 ms. With speed 2 it goes 1000,
		// 990, 980...
		delay = delay - speedStep;
		if(delay < 160) delay = 160;
		// endGame has already cancelled the timer; starting a new one here would keep adding tiles
		// after game over.
		if(gameOver) return;
		// This is called from the timer's own task. It replaces the timer so the shorter delay
		// takes effect.
		startTimer();
		
	}
	

	 
	 private void exitGame()
	 {
		running = false;
		bufferGraphics = null;
		backBuffer = null;
		tiles = null;
		scoreImage = null;
		System.gc();
		gameMidlet.valikko();
	 }

	 
	 private void playTone(byte index)
	 {
		if(!soundOn) return;
		int[] tones = {988, 1047, 1175, 1319, 1397, 1568, 1760, 1976, 2093};
		
		//	play
		sound.init(tones[index], 130);
		sound.play(1);
		
        }
	
	 private void endGame(int key) 
	 {
		inputLocked = true;
		
		if (timer != null) timer.cancel();
		timer = null;
		gameOver = true;

		// endGame(0) is used on timeouts and soft keys, which makes this negative, so no
		// pressed-key dot is drawn.
		int button = key - KEY_NUM1;
		if (step-1 > highScore)  // if score is high enough
		{
			bufferGraphics.drawString("HIGHSCORE", 1, 18, Graphics.TOP | Graphics.LEFT);
			gameMidlet.tallennaenkka(step-1);
			highScore = step - 1;
			
		}
		else 
		{
			bufferGraphics.drawString("GAME OVER", 1, 18, Graphics.TOP | Graphics.LEFT);
		}

		if (button >= 0 && button < 9)// this will draw  the id of USER pushed key
		bufferGraphics.fillArc(20*(button%3)+12, 11+(button/3)*20, 4, 4, 0, 360);

		// The ring marks the tile that was expected at this step.
		bufferGraphics.drawArc(20*(sequence[step]%3)+12, 11+(sequence[step]/3)*20, 4, 4, 0, 360);
		
		drawButtons();
		repaint();

		inputLocked = false;
	 }

	
	private void drawButtons()
	{
		bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// These fill in the current colour, which restart and endGame leave black. The colour is
		// reset to black afterwards because later text assumes it.
		bufferGraphics.fillRect(0, (getHeight()-9), getWidth() / 3 + 6, 9);
		bufferGraphics.fillRect((getWidth() - (getWidth() / 3 ) - 6), (getHeight()-9), getWidth() / 3 + 6, 9);
		this.bufferGraphics.setColor(buttonColor);
        bufferGraphics.drawString("new", getWidth()/6 + 3, getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
        bufferGraphics.drawString("exit", (getWidth() - (getWidth()/6) - 3), getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
		this.bufferGraphics.setColor(0x000000);
		bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		repaint();
	}
	
	
	private void endSequenceGame(int key) // end game in sequence mode
	 {

		inputLocked = true;

		if (timer != null)
			try{timer.cancel(); timer = null;}catch(Exception e){}

		gameOver = true;
		int button = key - KEY_NUM1;
		if (target - 2 > highScore)  // if score is high enough
		{
			bufferGraphics.drawString("HIGHSCORE", 1, 18, Graphics.TOP | Graphics.LEFT);
			gameMidlet.tallennaenkka(target - 2);
			highScore = target - 2;
			
		}
		else bufferGraphics.drawString("GAME OVER", 1, 18, Graphics.TOP | Graphics.LEFT);

		if (button >= 0 && button < 9)// this will draw  the id of USER pushed key
		bufferGraphics.fillArc(20*(button%3)+12, 11+(button/3)*20, 4, 4, 0, 360);

		bufferGraphics.drawArc(20*(sequence[step]%3)+12, 11+(sequence[step]/3)*20, 4, 4, 0, 360);
		
		drawButtons();
		repaint();
		
		inputLocked = false;

	 }
	 
	private void endReactionGame() // end game in reflex mode
	 {

		inputLocked = true;
		gameOver = true;

		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

	
		long time = this.pressTime - this.startTime;
		// Times are capped at 9999 ms so the score is at most four digits.
		if (time > 9999) time = 9999;
		Integer timeScore = new Integer((int) time);
		bufferGraphics.drawImage(this.scoreImage, 66, 4, Graphics.TOP | Graphics.LEFT);
		for (byte i = 0; i < timeScore.toString().length(); i++)
		{
			bufferGraphics.drawSubstring(timeScore.toString(), i, 1, 76, getHeight()/2 - (timeScore.toString().length()*12/2) + (i*12), Graphics.HCENTER | Graphics.TOP);
		}

		// In reflex mode a lower time is better.
		if (time < highScore)  // if score is high enough
		{
			bufferGraphics.drawString("HIGHSCORE", 1, 18, Graphics.TOP | Graphics.LEFT);
			gameMidlet.tallennaenkka((int) time);
			highScore = (int) time;
			
		}
		else bufferGraphics.drawString("GAME OVER", 1, 18, Graphics.TOP | Graphics.LEFT);

		
		drawButtons();
		repaint();
			
		inputLocked = false;

	 }
	 
	private void turnOnLights()
	{
		DeviceControl.setLights(0, 100); // Turn On All Lights
	}

}
