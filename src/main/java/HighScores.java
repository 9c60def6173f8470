/*
 * Keeps a three-entry high score table as parallel name and score string arrays ordered from
 * highest to lowest, and stores it in an RMS record store as three 8-byte records. loadScores
 * reads records 1 to 3 into the arrays. saveScores writes the arrays back, updating those records
 * or adding them when the store is empty. addScore replaces the lowest entry and re-sorts the
 * table. isHighScore looks only at the last slot, so it depends on the descending order that the
 * constructor defaults and addScore keep.
 */
import javax.microedition.rms.RecordStore;

public class HighScores {
	/**
	 * This class manages the loading, saving and sorting of the high scores
	 */

	public String recordName = "MarsLanderRecord";
	/**
	 * Parallel with scores: index i of both arrays is one table entry, and index 0 is the best.
	 */
	public String[] names = new String [3];
	public String[] scores = new String[3];
	
	public HighScores(){
		names[0]  ="TOE";
		names[1]  ="JMJ";
		names[2]  ="KMS";
	
		scores[0] = "30";
		scores[1] = "20";
		scores[2] = "10";
	}
    public boolean loadScores() {

    	RecordStore rs=null;
    	
    	try{
            // The true flag creates the store when it is absent, so a first run reaches the
            // empty-store branch instead of failing.
            rs=RecordStore.openRecordStore(recordName,true);
        } catch(Exception e) {
            return false;
        }
     
        int num=0;
		try{
			num=rs.getNumRecords();
		}catch(Exception e){
			return false;
		}
		
		// new record? Game was never started yet, keep the defaults
		if (num!=0){
    	
		
			byte[] buffer = new byte[8];
			try{
				for (int i=0;i<3;i++){
					rs.getRecord(i+1,buffer,0);
					names[i] = ""+((char)buffer[0])+((char)buffer[1])+((char)buffer[2]);
					// Each digit byte is appended as its decimal value, so bytes 0,0,0,3,0 give
					// the string 00030, and parseInt turns that into 30 without the leading zeros.
					scores[i] = ""+Integer.parseInt(""+buffer[3]+buffer[4]+buffer[5]+buffer[6]+buffer[7]);
				}
			}catch(Exception e){
				try{rs.closeRecordStore();}catch(Exception x){}
				// Entries read before the failure stay in the arrays, so the table can be partly
				// loaded.
				return false;
			}
		}
		
		try{
			rs.closeRecordStore();
		}catch (Exception e) {
	           return false;
	    }
		return true;
	}
	/**
	 * The highscore is stored in the following order:
	 * bytes 0,1,2 are the name,
	 * bytes 3,4,5,6,7 are the digits of the score
	 */
    public boolean saveScores() {
    	RecordStore rs=null;
     
    	try{
            rs=RecordStore.openRecordStore(recordName,true);
        } catch(Exception e) {
            return false;
        }

    	byte[][] buffers = new byte[3][8];
    	for (int i=0;i<3;i++){
	    	// Only the five lowest decimal places are kept, so scores from 0 to 99999 round-trip.
	    	// Each name needs at least three characters for the charAt calls.
	    	int val = Integer.parseInt(scores[i]);
	    	buffers[i][0]=(byte)(names[i].charAt(0));
	    	buffers[i][1]=(byte)(names[i].charAt(1));
	    	buffers[i][2]=(byte)(names[i].charAt(2));
	    	buffers[i][3]=(byte)((val/10000)%10);
	    	buffers[i][4]=(byte)((val/1000)%10);
	    	buffers[i][5]=(byte)((val/100)%10);    	
	    	buffers[i][6]=(byte)((val/10)%10);    	    	
	    	buffers[i][7]=(byte)(val%10);    	    	
    	}

        int num=0;
		try{
			num=rs.getNumRecords();
		}catch(Exception e){
			return false;
		}
    	
    	// Existing records are overwritten by ids 1 to 3. An empty store gets them appended in
    	// order, and RMS numbers appended records from 1, which matches the ids loadScores reads.
    	if (num!=0){
    		try{
    			for (int i=0;i<buffers.length;i++){
    				rs.setRecord(i+1,buffers[i] , 0,buffers[i].length);
    			}
    		}catch(Exception e){
    			try{rs.closeRecordStore();}catch(Exception x){}
    			return false;
    		}    		
    	}else{
    		try{
    			for (int i=0;i<buffers.length;i++){
	    			rs.addRecord(buffers[i],0,buffers[i].length);
	    		}
	    	} catch(Exception e) {
    			try{rs.closeRecordStore();}catch(Exception x){}
    			return false;
    		}
    	}
    	
    	try{
            rs.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
    	
    	return true;
    }
	/**
	 * Check whether the entered score is a highscore
	 */
	public boolean isHighScore(int score) {
		// A score equal to the lowest one counts, so a tie with third place still qualifies.
		if (score>=Integer.parseInt(scores[2])){
			return true;
		}
		return false;
	}

	public void addScore(String name, int score) {
		// Slot 2 is overwritten before sorting: with 30,20,10 and a new 25, the passes swap 20 and
		// 25 to give 30,25,20. Only strictly smaller scores move down, so a new entry tied with an
		// existing one stays below it.
		scores[2]=""+score;
		names[2]=""+name;
		
		// reorder
		for (int f=0;f<3;f++){
			for (int t=f+1;t<3;t++){			
				if (Integer.parseInt(scores[f])<Integer.parseInt(scores[t])) {
					String tempScore = scores[f]; 
					scores[f] = scores[t];
					scores[t] = tempScore;

					String tempName = names[f]; 
					names[f] = names[t];
					names[t] = tempName;					
				}
			}
		}
	}
}
