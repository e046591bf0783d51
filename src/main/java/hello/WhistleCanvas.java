/*
 * Four-whistle sound player drawn on a full-screen canvas, with three screens picked by
 * screenState: 0 a splash image, 1 a menu of four whistles and Exit, 2 a play screen for one
 * track. The key and pointer handlers change screenState, selectedIndex and currentTrack, and
 * paint reads them. run, on the thread DogMIDlet starts, repaints every 80 ms until Exit sets
 * finished. Players are built once in the constructor, realized when a whistle is chosen and
 * deallocated on Back. Exit passes the session end to VservAgent.showAtEnd and
 * VSERV_BCI_CLASS_000.showAtEnd.
 */
package hello;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class WhistleCanvas extends Canvas implements Runnable {
	
	/**
	 * Divisor for the menu top: rows start at screenHeight/topScreen, e.g. 320/8 = 40 px.
	 */
	private int				topScreen = 8;
	/**
	 * Pixels between menu rows; row i starts at screenHeight/topScreen + (button height +
	 * menuBoxGap) * i.
	 */
	private int				menuBoxGap = 2;
	private DogMIDlet 		midlet;
	private InputStream[] 	whistles;
	private Player[] 		playerArray;
	/**
	 * screenState is 0, 1 or 2 as in paint; selectedIndex is the highlighted menu row, which the
	 * handlers keep at 0 to 3 or at 6, the Exit row.
	 */
	private int				selectedIndex, screenState;
	
	
	private String whistle1 = "Whistle 1";
	private String whistle2 = "Whistle 2";
	private String whistle3 = "Whistle 3";
	private String whistle4 = "Whistle 4";
	
	private String Exit = "Exit";
	private String Select = "Select";
	private String Play = "Play";
	private String Pause = "Pause";
	private String Back = "Back";

	private Image selectButton;
	private Image unSelectButton;
	private Image playImage;
	private Image stopImage;
	private Image playbgImage;
	private Image menuLayout;
	private Image frontImage;
	private int screenHeight;
	private int screenWidth;
	
	/**
	 * Index into playerArray of the track the play screen controls; set when a whistle is chosen.
	 */
	private int currentTrack = 0;
	
	/**
	 * Drives the play/stop image and the Play/Pause label; cleared on Back.
	 */
	private boolean playing = false;
		
	/**
	 * Set by Exit; ends the run loop.
	 */
	private boolean finished = false;



	public WhistleCanvas(DogMIDlet midlet) {
		selectedIndex = 0; screenState = 0 ;
		// The size is read here, before full-screen mode is set below; layout math uses these
		// cached values, while the black fill and bottom labels use live getWidth/getHeight.
		screenHeight = this.getHeight();
		screenWidth = this.getWidth();
		// All images load in one try block, so a failing resource leaves it and each image after
		// it null, and the stack trace is printed.
		try {
			System.out.println("ALEX1111");
			unSelectButton = Image.createImage(this.getClass().getResourceAsStream("/UnSelectButton.png"));

			 playImage = Image.createImage(this.getClass().getResourceAsStream("/Play.png"));
			 stopImage = Image.createImage(this.getClass().getResourceAsStream("/Stop.png"));
			 selectButton = Image.createImage(this.getClass().getResourceAsStream("/SelectButton.png"));
			 playbgImage = Image.createImage(this.getClass().getResourceAsStream("/Playbg.png"));
			 menuLayout = Image.createImage(this.getClass().getResourceAsStream("/Menu.png"));
			 frontImage = Image.createImage(this.getClass().getResourceAsStream("/Front.png"));

		
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("AB");
		}
		try {
			
			 // Six slots are allocated; the four whistle players are created from /1.mp3 to /4.mp3
			 // as MPEG audio.
			 whistles = new InputStream[6];
			 playerArray = new Player[6];
			 


			 whistles[0] = this.getClass().getResourceAsStream("/1.mp3");
			 playerArray[0] = Manager.createPlayer(whistles[0], "audio/mpeg");
			 

			 whistles[1] = this.getClass().getResourceAsStream("/2.mp3");
			 playerArray[1] = Manager.createPlayer(whistles[1], "audio/mpeg");

			 whistles[2] = this.getClass().getResourceAsStream("/3.mp3");
			 playerArray[2] = Manager.createPlayer(whistles[2], "audio/mpeg");

			 whistles[3] = this.getClass().getResourceAsStream("/4.mp3");
			 playerArray[3] = Manager.createPlayer(whistles[3], "audio/mpeg");
			 
			 // A loop count of -1 makes each player repeat until stopped.
			 playerArray[0].setLoopCount(-1);
			 playerArray[1].setLoopCount(-1);
			 playerArray[2].setLoopCount(-1);
			 playerArray[3].setLoopCount(-1);
			
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("AB");
		}
		this.setFullScreenMode(true); this.midlet = midlet;
	}
	/**
	 * Clears to black, then draws the screen for screenState; any other value leaves the screen
	 * black.
	 */
	public final void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		switch (screenState) {
		case 0:
			g.drawImage(frontImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			break;
		case 1:
			g.drawImage(menuLayout, 0, 0, Graphics.LEFT | Graphics.TOP);

			
			// Grey labels sit in rows 0 to 3 and row 6, leaving two empty rows above Exit; a
			// label's bottom is at top + (h + gap) * row + h - gap, e.g. with a 320 px screen and
			// 30 px buttons, row 0 at 68 and Exit at 40 + 192 + 28 = 260.
			g.setColor(170, 170, 170);
			g.drawString(whistle1, this.screenWidth/2, screenHeight/topScreen + selectButton.getHeight() - menuBoxGap, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString(whistle2, this.screenWidth/2, screenHeight/topScreen + selectButton.getHeight() + menuBoxGap +selectButton.getHeight() - menuBoxGap, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString(whistle3, this.screenWidth/2, screenHeight/topScreen + (selectButton.getHeight() + menuBoxGap) *2 + selectButton.getHeight() - menuBoxGap, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString(whistle4, this.screenWidth/2, screenHeight/topScreen + (selectButton.getHeight() + menuBoxGap) *3 + selectButton.getHeight() - menuBoxGap, Graphics.BOTTOM | Graphics.HCENTER);			
			g.drawString(Exit, this.screenWidth/2, screenHeight/topScreen + (selectButton.getHeight() + menuBoxGap) *6 + selectButton.getHeight() - menuBoxGap, Graphics.BOTTOM | Graphics.HCENTER);
			
		

			// Redraws the selected row in white over its grey label; heights come from
			// unSelectButton here but selectButton above, so the two line up only when both images
			// are equally tall.
			switch (selectedIndex) {
			case 0:
				g.setColor(255, 255, 255);
		        g.drawString(whistle1, this.screenWidth/2, screenHeight/topScreen + unSelectButton.getHeight() - menuBoxGap, Graphics.BOTTOM | Graphics.HCENTER);
				break;
				
			case 1:
				g.setColor(255, 255, 255);
		        g.drawString(whistle2, this.screenWidth/2, screenHeight/topScreen + unSelectButton.getHeight() + menuBoxGap + unSelectButton.getHeight() - menuBoxGap, Graphics.BOTTOM | Graphics.HCENTER);
                break;	
				
			case 2:
                g.setColor(255, 255, 255);
                g.drawString(whistle3, this.screenWidth/2, screenHeight/topScreen + (unSelectButton.getHeight() + menuBoxGap) *2 + unSelectButton.getHeight() - menuBoxGap, Graphics.BOTTOM | Graphics.HCENTER);
				break;
				
				
			case 3:
                g.setColor(255, 255, 255);
                g.drawString(whistle4, this.screenWidth/2, screenHeight/topScreen + (unSelectButton.getHeight() + menuBoxGap) *3 + unSelectButton.getHeight() - menuBoxGap, Graphics.BOTTOM | Graphics.HCENTER);
                break;
				
			
			case 6:
                g.setColor(255, 255, 255);
                g.drawString(Exit, this.screenWidth/2, screenHeight/topScreen + (unSelectButton.getHeight() + menuBoxGap) *6 + unSelectButton.getHeight() - menuBoxGap, Graphics.BOTTOM | Graphics.HCENTER);
				break;	
				
	
			}
			g.setColor(255, 255, 255);
			g.drawString(Select, 5, this.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 2:
			g.drawImage(playbgImage, 0, 0, Graphics.LEFT | Graphics.TOP);

			// Both images are centred with playImage's width, matching the box pointerPressed
			// tests for a play/pause tap.
			if (playing) {
				g.drawImage(playImage, (screenWidth -  playImage.getWidth())/2, screenHeight/2, Graphics.LEFT | Graphics.TOP); 
			}
			else {
				g.drawImage(stopImage, (screenWidth -  playImage.getWidth())/2, screenHeight/2, Graphics.LEFT | Graphics.TOP); 

			}
			
			g.setColor(255, 255, 255);
			if (playing)
				g.drawString(Pause, this.screenWidth/2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
			else
				g.drawString(Play, this.screenWidth/2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
			// Back is drawn bottom-left, where pointerPressed looks for a Back tap.
			g.drawString(Back, 5, this.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
			break;
			
		}
	}
	/**
	 * Taps mirror the keys: any tap leaves the splash screen, menu taps pick a row, and
	 * play-screen taps toggle playback or go back.
	 */
	public final void pointerPressed(int x, int y) {
		switch (screenState) {
		case 0:
			screenState = 1; 
			break;
		case 1:
			// Only taps in the column as wide as unSelectButton and centred count; rows 0 to 6 are
			// then tested with paint's formula, e.g. with top 40 and 30 px buttons, row i spans y
			// from 40 + 32i to 70 + 32i, exclusive.
			if (x > (this.screenWidth - unSelectButton.getWidth())/2 && x < ((this.screenWidth - unSelectButton.getWidth())/2 + unSelectButton.getWidth())) {

				for (int i = 0; i < 7; i++) {
					if (y > screenHeight/topScreen+ (unSelectButton.getHeight() + menuBoxGap) * i && y < screenHeight/topScreen + (unSelectButton.getHeight() + menuBoxGap) * i + unSelectButton.getHeight() ) {
						try {
						// Row 6 is Exit: it stops the repaint loop and reports the session end;
						// VservAgent.showAtEnd works only while isInstanceAlreadyRunning is false
						// and then sets it, so later Exit taps skip that work.
						if (i == 6) {
							this.finished = true;
							VservAgent agent = new VservAgent(midlet);
							agent.showAtEnd(); 
							VSERV_BCI_CLASS_000 bci = new VSERV_BCI_CLASS_000(midlet);
							bci.showAtEnd();  
							break;

						}
						else if(i!=4 && i!=5){
	 						selectedIndex = i;
								currentTrack = i;
	 							try {
	 								playerArray[i].realize();
								} catch (MediaException e) {
									e.printStackTrace();
								}
	 						screenState = 2; break; 
	 						
	 					}
	 					
						}catch (Exception e) {
							e.printStackTrace();
						}
		 				
					}
				}
			}break;
		case 2:
			if (x > (this.screenWidth -  playImage.getWidth())/2 && x < ((this.screenWidth - playImage.getWidth())/2 +  playImage.getWidth())) {
				// A tap on the image toggles the current track; playing flips even when start or
				// stop throws, since the flag is set after the catch.
				if (y > screenHeight/2 && y < screenHeight/2 + playImage.getHeight()) {
					if (playing) {
						try {
							playerArray[currentTrack].stop();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					     playing = false;
			     } else {
						try {
							playerArray[currentTrack].start();
						} catch (MediaException e) {
							e.printStackTrace();
						}
        	        	  playing = true;
					}
				}
			}
			// A tap in the left quarter within 50 px of the bottom is Back: players 0 to 3 are
			// deallocated, so they must be realized again on the next choice, and the highlight
			// resets to the first whistle.
			if (x > 0 && x < this.getWidth()/4 && y > this.getHeight() - 50) {
				try {
					playerArray[0].deallocate();
					playerArray[1].deallocate();
					playerArray[2].deallocate();
					playerArray[3].deallocate();	
					} catch (Exception e) {
					e.printStackTrace();
				}
				playing = false;
					screenState = 1; selectedIndex = 0; 
			}break;
		}
	}
	/**
	 * On the menu, key 2/UP and 8/DOWN move the highlight and 5/FIRE chooses; on the play screen,
	 * 5/FIRE toggles playback while -6, 4 or LEFT goes back.
	 */
	public final void keyPressed(int keyCode) {

		int gameAction = getGameAction(keyCode);
		switch (screenState) {
		case 0:
			screenState = 1; 
			break;
		case 1:
			// Moving up wraps from 0 to 6 and jumps from 5 to 3, so from Exit the highlight lands
			// on Whistle 4, past the two blank rows.
			if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
				if (selectedIndex > 0)
					selectedIndex--;
				else
					selectedIndex = 6;
				if (selectedIndex == 5){
					
					selectedIndex =3;
				}
			}
			// Moving down mirrors this: 3 steps to 4 and jumps to 6, and 6 wraps to 0.
			if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
				if (selectedIndex < 6)
					selectedIndex++;
				else
					selectedIndex = 0;
				if (selectedIndex == 4){
					
					selectedIndex = 6;
				}
			}
			if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				System.out.println("currentSelection " + selectedIndex);
				
				// Exit does what the Exit tap does; break leaves the switch before the reset of
				// selectedIndex below.
				if (selectedIndex == 6) {
					this.finished = true;
					VservAgent agent = new VservAgent(midlet);
					agent.showAtEnd();
					VSERV_BCI_CLASS_000 bci = new VSERV_BCI_CLASS_000(midlet);
					bci.showAtEnd(); 
					break;

				}
				
			    if (selectedIndex == 5) { 

			    		currentTrack = 5;
			    		try {
			    			playerArray[5].realize();
			    		} catch (MediaException e) {
			    			e.printStackTrace();
			    		}
			    		screenState = 2; 

			    	}
				if (selectedIndex == 4) { 

		    		currentTrack = 4;
		    		try {
		    			playerArray[4].realize();
		    		} catch (MediaException e) {
		    			e.printStackTrace();
		    		}
		    		screenState = 2; 

		    	}
				
				
				// Each whistle choice records currentTrack, realizes that player and opens the
				// play screen.
				if (selectedIndex == 3) { 

		    		currentTrack = 3;
		    		try {
		    			playerArray[3].realize();
		    		} catch (MediaException e) {
		    			e.printStackTrace();
		    		}
		    		screenState = 2; 

		    	}
				
				
				
				if (selectedIndex == 2) { 

		    		currentTrack = 2;
		    		try {
		    			playerArray[2].realize();
		    		} catch (MediaException e) {
		    			e.printStackTrace();
		    		}
		    		screenState = 2; 

		    	}
				
				
				if (selectedIndex == 1) { 

		    		currentTrack = 1;
		    		try {
		    			playerArray[1].realize();
		    		} catch (MediaException e) {
		    			e.printStackTrace();
		    		}
		    		screenState = 2; 

		    	}
				
				
				if (selectedIndex == 0) { 

		    		currentTrack = 0;
		    		try {
		    			playerArray[0].realize();
		    		} catch (MediaException e) {
		    			e.printStackTrace();
		    		}
		    		screenState = 2; 

		    	}
				
				 // After a choice the highlight is reset to the first row.
				 selectedIndex = 0;

			}
			
			break;
		case 2:
			// Pausing calls stop on each player in turn, while starting calls start on
			// currentTrack alone.
			if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				System.out.println("CurrentPlay   "+playing);
				if (playing) {
			     playing = false;
				try {
					playerArray[0].stop();
					playerArray[1].stop();
					playerArray[2].stop();
					playerArray[3].stop();
					playerArray[4].stop();
					playerArray[5].stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				} else {
	        	  playing = true;
	        	  if (currentTrack == 0) {
	        		  try {
							playerArray[0].start();
						} catch (MediaException e) {
							e.printStackTrace();
						}
	        	  }

					if (currentTrack == 1) {
						try {
							playerArray[1].start();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					}
					if (currentTrack == 2) {
						try {
							playerArray[2].start();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					} if (currentTrack == 3) {
						try {
							playerArray[3].start();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					} if (currentTrack == 4) {
						try {
							playerArray[4].start();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					} if (currentTrack == 5) {
						try {
							playerArray[5].start();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Deallocates the players and returns to the menu with the first whistle highlighted,
			// as the Back tap does.
			if (keyCode == -6 || keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
				try {
					playerArray[0].deallocate();
					playerArray[1].deallocate();
					playerArray[2].deallocate();
					playerArray[3].deallocate();
					playerArray[4].deallocate();
					playerArray[5].deallocate();
				} catch (Exception e) {
					e.printStackTrace();
				}
				playing = false;
				screenState = 1; selectedIndex = 0; 
			}
			break;
		}
	}
	/**
	 * Repaints about every 80 ms, roughly 12 frames a second, until finished; exceptions from
	 * sleep or repaint are swallowed, so the loop keeps going.
	 */
	public final void run() {
		while (!finished) {
			try {
				Thread.sleep(80L);
				repaint();
			} catch (Exception e) {}	
		}
	}
}
