package hello;

import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Shared state lives in statics, so separate agent instances see one session clock, one user id
 * and one ping flag. Record 1 of the store holds the user id and record 2 the session time in
 * milliseconds.
 */
public class VservAgent implements Runnable{
	private Hashtable params = new Hashtable();
	private Thread  workerThread;
	private long loopStart;
	private long loopEnd;
	private long loopDuration;
	private boolean running = false;
	private String phase = "";
	private static String userId = "0";
	private RecordStore recordStore = null;
	private static String recordStoreName = "";

	public MIDlet midlet;
	public static boolean isInstanceAlreadyRunning = false;
	private static long sessionStart = 0;
	private long sessionElapsed = 0;
	private String pendingUrl = "";
	private boolean trackingReady = false;
	private static boolean pingEnabled = false;
	private long lastPingTime;
	public VservAgent(MIDlet midlet) {
		try{ 
			

			// make sure that only one instance of the agent does the work
			if(isInstanceAlreadyRunning){
				return;
			}

			this.midlet = midlet;

			if(this.midlet.getAppProperty("propId") != null)
				params.put("propId",this.midlet.getAppProperty("propId"));
			running = true;	
		}catch(Exception e){
		}
	}

	public void showAtStart(){

		// Only the first call in a process sends the start report; later calls just restart the
		// clock, so the time saved at end counts from the latest start.
		if(sessionStart == 0){
			sessionStart = System.currentTimeMillis();
			phase = "start";
			try{
				sendTracking();
			}catch(Exception e){
			}
		}else{
			sessionStart = System.currentTimeMillis(); 
		}
	}


	public void showAtEnd(){

		if(isInstanceAlreadyRunning){
			return;
		}

		phase = "end";

		pingEnabled = false;

		saveSessionTime();
		isInstanceAlreadyRunning = true;

		try{
			sendTracking();
		}catch(Exception e){
		}
	}

	private void saveSessionTime(){

		sessionElapsed = System.currentTimeMillis() - sessionStart;

		try{
			openStore();
			updateRecord("" + sessionElapsed, 2);
			closeStore();
		}catch(Exception e){
		}

	}

	private void openStore(){
		try{
			recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
		}catch(Exception e){

		}
	}

	private void closeStore(){
		try{
			recordStore.closeRecordStore();
		}catch(Exception e){

		}
	}

	public void writeRecord(String records){
		// convert string to byte array since input parameter for addRecord is a byte array

		byte[] rec = records.getBytes(); 


		try {
			recordStore.addRecord(rec, 0, rec.length);

		} catch (Exception e) {
		}
	} // end writeRecord

	public void updateRecord(String records, int index){
		// convert string to byte array since input parameter for updateRecord is a byte array

		byte[] rec = records.getBytes(); 


		try {
			recordStore.setRecord(index, rec, 0, rec.length);

		} catch (Exception e) {
		}
	} // end updateRecord

	public String getRecordFromRMS(int id) {

		String record = "";
		try {
			// The buffer grows when the record is longer than 5 bytes; any failure returns "".
			byte[] rec = new byte[5];

			// read the single record with the given id
			for (int i = id ; i < (id + 1) ; i++) {
				if (recordStore.getRecordSize(i) > rec.length) {
					rec = new byte[recordStore.getRecordSize(i)];
				}
				int len = recordStore.getRecord(i, rec, 0); // store record in rec
				// create string given byte array rec and 
				//start from first element, store len elements
				record = new String(rec, 0, len);	
			}	

		} catch (Exception e) {
		}
		return record;
	}

	private void sendTracking(){

		String url;

		if(workerThread == null){
			workerThread = new Thread(this);
			workerThread.start();
		}

		url = "http://www.vserv.mobi/market/analytic/track.php?propId="+params.get("propId");
		String cap = "";
		String mType = "";
		String pType = "";
		String cType = "";

		if(phase.equals("start")){

			// platform info
			if(System.getProperty("microedition.platform") != null){
				mType = System.getProperty("microedition.platform");
			}	


			if(System.getProperty("microedition.profiles") != null){
				pType = System.getProperty("microedition.profiles");
			}	


			if(System.getProperty("microedition.configuration") != null){
				cType = System.getProperty("microedition.configuration");
			}	

			// With no properties set this is " Profile/ Configuration/".
			cap = mType + " Profile/" + pType + " Configuration/" + cType;
			url = url +"&ua="+urlEncode(cap);	// device info, encode then pass in url
			

			//locale information	
			if(System.getProperty("microedition.locale") != null){
				url = url +"&lc="+urlEncode(System.getProperty("microedition.locale"));
			}	

			//SMSC id information 
			if(System.getProperty("wireless.messaging.sms.smsc") != null){
				url = url +"&smsc="+urlEncode(System.getProperty("wireless.messaging.sms.smsc"));
			}	

			//appInfo
			if(this.midlet.getAppProperty("analyticsName") != null){
				url = url +"&mn="+urlEncode(this.midlet.getAppProperty("analyticsName"));
				// The store name is built from propId and the app name here, before openStore
				// below uses it; without either name property it keeps its previous value.
				this.recordStoreName = params.get("propId").toString() + "_" + this.midlet.getAppProperty("analyticsName");
			}else if(this.midlet.getAppProperty("MIDlet-Name") != null){
				url = url +"&mn="+urlEncode(this.midlet.getAppProperty("MIDlet-Name"));
				this.recordStoreName = params.get("propId").toString() + "_" + this.midlet.getAppProperty("MIDlet-Name");
			}

			if(this.midlet.getAppProperty("MIDlet-Vendor") != null){	
				url = url +"&mv="+urlEncode(this.midlet.getAppProperty("MIDlet-Vendor"));
			}

			url = url +"&vr="+urlEncode("0.0.8");


		}
		if(phase.equals("end")){
			// A non-numeric userId throws out of sendTracking before the URL is queued, so no end
			// report is sent.
			if(Integer.parseInt(userId) > 0){
				url = url +"&uId="+urlEncode(userId);
			}else{
				url = url +"&uId=";
			} 
			url = url +"&st="+urlEncode("" + sessionElapsed);
		} 

		pendingUrl = url;

		if(phase.equals("start")){

			try{

				openStore();

				// An empty store whose next id is 1 means a first run; the two writes must stay in
				// this order so they get ids 1 and 2.
				if(recordStore.getNumRecords() == 0 && recordStore.getNextRecordID() == 1){

					// if no record is present in the record store then store record 1 as userId and record 2 as the session time
					writeRecord(userId);
					// to store total game time since ping has not been done
					writeRecord("" + sessionElapsed);
					// set url with &uId=   i.e. blank if no user id is present in the RMS 
					pendingUrl = pendingUrl + "&uId=";
				}else{
					// if records are present in RMS then take the userId from the RMS
					String uId = getRecordFromRMS(1);
					// A non-numeric record 1 throws here, so the URL is queued without uId and st
					// and the store stays open.
					if(Integer.parseInt(uId) > 0	){
						pendingUrl = pendingUrl + "&uId=" +urlEncode(uId);
					}else{
						pendingUrl = pendingUrl + "&uId=";
					}

					// get the stored session time of the previous run
					String sTime = getRecordFromRMS(2);
					pendingUrl = pendingUrl + "&st=" +urlEncode(sTime);
					// set the userId with what is present in record 1
					userId = uId;
				}

				closeStore();
			}catch(Exception e){
			}
		}
		// The worker sends pendingUrl on its next pass and clears this flag; a second call before
		// then replaces the URL.
		trackingReady = true;
	}

	/**
	 * Only these six characters are escaped; '&', '=', '?' and '%' pass through unchanged. Null
	 * input gives null, which is appended to a URL as "null". Example: "MIDP-2.0" becomes
	 * "MIDP%2D2.0".
	 */
	private static String urlEncode(String input) {
		if (input == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		int length = input.length();

		for (int i = 0; i < length; ++i) {
			char c = input.charAt(i);
			switch(c) {
			case '/': sb.append("%2F"); break;
			case ':': sb.append("%3A"); break;
			case '-': sb.append("%2D"); break;
			case ' ': sb.append("%20"); break;
			case '<': sb.append("%3C"); break;
			case '>': sb.append("%3E"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	public void run(){
		try{

			while(running){
				// Every 30000 ms after a send, the elapsed time is saved to record 2 again, so the
				// store holds a recent value even if showAtEnd never runs.
				if(pingEnabled && ((System.currentTimeMillis() - lastPingTime) >= 30000)){
					saveSessionTime();
					lastPingTime = System.currentTimeMillis();
				}

				loopStart = System.currentTimeMillis();
				HttpConnection c = null;
				if(trackingReady){

					String 			urlStr 	= pendingUrl;
					int				rc;
					try{

						// follow redirects until a final response arrives
						while ( true ) {
							c = (HttpConnection)Connector.open(urlStr, Connector.READ_WRITE);
							if ((rc = c.getResponseCode()) != HttpConnection.HTTP_TEMP_REDIRECT
									&& rc != HttpConnection.HTTP_MOVED_TEMP
									&& rc != HttpConnection.HTTP_MOVED_PERM)
								break;
							urlStr = c.getHeaderField("location");
							c.close();
						}
						// Only the start phase stores the returned id, both in userId and in
						// record 1.
						if(rc==HttpConnection.HTTP_OK && c.getHeaderField("X-VSER-ANALYTIC-ID") != null){


							if(phase.equals("start")){
								userId = c.getHeaderField("X-VSER-ANALYTIC-ID");
								openStore();
								updateRecord(userId, 1);
								closeStore();
							}
						}
					} catch (Exception e) {
					} finally {
						try{
							if(c != null) c.close();
							System.gc();
						}catch(Exception e){
						}
					}
					// Pings start after the first request attempt, even one that failed.
					lastPingTime = System.currentTimeMillis();
					pingEnabled = true;

					trackingReady = false;
				}

				loopEnd		= System.currentTimeMillis();
				loopDuration	= loopEnd - loopStart;

				// Keeps each pass to at least 80 ms: 30 ms of work sleeps 50 ms.
				if(loopDuration < 80){
					Thread.sleep(80 - loopDuration);
				} else{
					Thread.yield();
				}
			}
		}catch(Exception e){
		}
	}
}
