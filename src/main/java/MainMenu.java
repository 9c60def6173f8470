/*
 * Shows the game's main menu and its sub-screens, and lets a game thread block until the player
 * picks Start. The menu list, the forms and the options list all share this object as command
 * listener. commandAction switches screens by selected index, and Back on any sub-screen returns
 * to the menu. Start sets a volatile flag that waitForUser polls. Leaving the options list stores
 * the sound and vibration choices in Resources and persists them through RecordStorage.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener
{
   public Form highscoreForm;
   public Form instructionsForm;
   public Form aboutForm;
   public List optionsList;
   
   public MainMenu()
   {
      // In an IMPLICIT list, picking an entry calls commandAction at once, with the list as the
      // displayable.
      super(Localization.getText("GameTitle"), List.IMPLICIT);
      
      this.append(Localization.getText("MenuStart"), null);
      this.append(Localization.getText("MenuHighscore"), null);
      this.append(Localization.getText("MenuInstructions"), null);
      this.append(Localization.getText("MenuAbout"), null);
      this.append(Localization.getText("MenuOptions"), null);
      this.append(Localization.getText("MenuExit"), null);
      
            
      this.aboutForm = new Form(Localization.getText("MenuAbout"));
      this.aboutForm.append(Localization.getText("MenuAboutText"));
      this.aboutForm.addCommand(new Command(Localization.getText("MenuBack"), Command.BACK, 1));
      this.aboutForm.setCommandListener(this);
      
      
      // MULTIPLE lets sound and vibration be switched on and off independently.
      this.optionsList = new List(Localization.getText("MenuOptions"), List.MULTIPLE);
      this.optionsList.append(Localization.getText("MenuOptionsSounds"), null);
      this.optionsList.append(Localization.getText("MenuOptionsVibration"), null);

      // The checkboxes start from the current settings; the order matches the two entries appended
      // above.
      boolean[] options = new boolean[]{Resources.soundOn, Resources.vibrationOn};      
      this.optionsList.setSelectedFlags(options);
                        
      this.optionsList.addCommand(new Command(Localization.getText("MenuBack"), Command.BACK, 1));
      this.optionsList.setCommandListener(this);
      
      this.instructionsForm = buildInstructionsForm();      
      this.setCommandListener(this);
   }
   
   public void buildHighscoreForm()
   {
      this.highscoreForm = new Form(Localization.getText("MenuHighscore"));
      // Captures the high score as it stands when this is called, so the form must be rebuilt to
      // show a new one.
      this.highscoreForm.append("  " + Resources.highscoreName);
      this.highscoreForm.append("\n");
      this.highscoreForm.append("    " + Resources.highscore);
      
      this.highscoreForm.addCommand(new Command(Localization.getText("MenuBack"), Command.BACK, 1));
      this.highscoreForm.setCommandListener(this);

      this.instructionsForm.setCommandListener(this);
      this.optionsList.setCommandListener(this);
      
   }
    
   private Form buildInstructionsForm()
   {
      Form form = new Form(Localization.getText("MenuInstructions"));
      form.append(Localization.getText("MenuInstructionsText"));
      form.addCommand(new Command(Localization.getText("MenuBack"), Command.BACK, 1));
      form.setCommandListener(this);      
      return form;
   }
   
   /**
    * volatile so that the polling thread sees the write made in commandAction on the UI thread.
    */
   public volatile boolean proceed = false;
   public void waitForUser()
   {	
   	// Cleared first, so a Start picked before this call does not count.
   	proceed = false;
   	while (!proceed ) {
   		try {
   				// Checks every 50 ms until Start is picked.
   				Thread.sleep(50);
   		} catch(Exception e) {
   			System.out.println("c " + e);
   		}
   	}	
   }
   
   public void commandAction(Command command, Displayable displayable)
   {
      if (displayable == this)
      {
         // Index order follows the append order in the constructor: Start, Highscore,
         // Instructions, About, Options, Exit.
         int item = this.getSelectedIndex();
         if (item == 0)
         {
            // Start
            System.gc();
            proceed = true;            
         }
         if (item == 1)
         {
            // Highscore
            Display.getDisplay(Resources.app).setCurrent(this.highscoreForm);
            return;
         }
         if (item == 2)
         {
            // Instructions
            Display.getDisplay(Resources.app).setCurrent(this.instructionsForm);
            return;
         }
         
         if (item == 3)
         {
            // About
            Display.getDisplay(Resources.app).setCurrent(this.aboutForm);
            return;
         }
         
         if (item == 4)
         {
            // Options
            Display.getDisplay(Resources.app).setCurrent(this.optionsList);
            return;
         }
         
         if (item == 5)
         {
            // Exit
            Resources.app.destroyApp(true);
            return;
         }                  
      }
      else if (displayable == this.highscoreForm)
      {
         Display.getDisplay(Resources.app).setCurrent(this);
         return;
      }
      else if (displayable == this.instructionsForm)
      {
         Display.getDisplay(Resources.app).setCurrent(this);
         return;
      }
      else if (displayable == this.aboutForm)
      {
         Display.getDisplay(Resources.app).setCurrent(this);
         return;
      }
      else if (displayable == this.optionsList)
      {
      	// The settings are read only when the options list is left.
      	Resources.soundOn = this.optionsList.isSelected(0);
      	Resources.vibrationOn = this.optionsList.isSelected(1);
      	
      	// Stored as 1 or 0 under fixed keys, then written out by save.
      	RecordStorage.putInt("rock.setup.sound", Resources.soundOn ? 1 : 0);
      	RecordStorage.putInt("rock.setup.vibration", Resources.vibrationOn ? 1 : 0);
      	
      	RecordStorage.save();
      	
         Display.getDisplay(Resources.app).setCurrent(this);               	         
         return;
      }   
   }
}
