import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PocketPleasure extends MIDlet {       
	
	/////////////////////////
	// Objects and members //
	/////////////////////////
	
	boolean isFirstPic;
	boolean online; 
	boolean authenticated;
	private byte[] picData;
	int picID;
	int numPicsCached;
	int cachedPictureIndex;
	int loginTimeout;
	int alertTimeout;
	int maxPicSize;
	
	String userName;
	String authKey;
	private String defaultUserName;
	private String defaultAuthKey;
	private String logoImage;
	private String registrationImage;
	String platform;
	String noSessionURL;
	String sessionURL;
	StringBuffer picURL;
		
	///////////////////////
	// Display variables //
	///////////////////////

	Display display;
    Form mainScreen;

    // Login screens
    private TextBox loginScreenUserName;
    private TextBox loginScreenAuthKey;
    
    // Main screen display items
    private ImageItem backgroundImage;
    ImageItem pic;
    
    // Main screen commands
    private Command loginCommand;
    private Command offlineCommand;
    Command showCommand;
    Command waitCommand;
    
    // Login screen commands
    private Command enterCommand;
    private Command exitCommand;
    
    ///////////////////////
    // Record variables //
    ///////////////////////
    
    RecordStore nameKeyStore;
    RecordStore picURLStore;
    RecordStore picStore;
    
    /////////////////////
    // Default Constructor //
    /////////////////////
    
    public PocketPleasure() 
    {        
        try 
        {
            // Get application properties
        	platform = new String(getAppProperty("NS-Platform"));
        	logoImage = new String(getAppProperty("NS-Logo-Image"));        	
        	registrationImage = new String(getAppProperty("NS-Registration-Image"));
        	defaultUserName = new String(getAppProperty("NS-Default-User-Name"));
        	defaultAuthKey = new String(getAppProperty("NS-Default-Auth-Key"));        	
        	
            // Display reference
        	display = Display.getDisplay(this);
        	
            // main screen display items
        	mainScreen = new Form("");
        	loginScreenUserName = new TextBox("Username:", defaultUserName, 32, TextField.ANY);
        	loginScreenAuthKey = new TextBox("Key:", "", 32, TextField.ANY);

            // main screen login commands
            loginCommand = new Command("LOGIN", Command.SCREEN, 0);
            offlineCommand = new Command("OFFLINE", Command.SCREEN, 0);
            showCommand = new Command("SHOW", Command.SCREEN, 0);
        	waitCommand = new Command("WAIT", Command.SCREEN, 0);        	
            
            // login screen commands
            enterCommand = new Command("ENTER", Command.SCREEN, 0);
            exitCommand = new Command("EXIT", Command.EXIT, 1);
            
            // class members
            isFirstPic = true;
            numPicsCached = 0;
            cachedPictureIndex = 1;        
            maxPicSize = 20480;
        	picURL = new StringBuffer();
        	loginTimeout = 60000;
        	online = true;
        	authenticated = false;
            alertTimeout = 5000;
        	userName = defaultUserName;        
        	authKey = defaultAuthKey;
        	
        	// Add the login commands to the main display screen
        	mainScreen.addCommand(loginCommand);
        	mainScreen.addCommand(offlineCommand);        	
        	
        	// Add text and image display items to the main display form
            backgroundImage = new ImageItem("", Image.createImage(logoImage), ImageItem.LAYOUT_CENTER, "");            
            picID = mainScreen.append(backgroundImage);    

            // Add login commands to the login screens
            loginScreenUserName.addCommand(enterCommand);
            loginScreenUserName.addCommand(exitCommand);
            loginScreenAuthKey.addCommand(enterCommand);
            loginScreenAuthKey.addCommand(exitCommand);
            
            // Create or open the name/key and picture cache record stores
            if (RecordStore.listRecordStores() == null)
            {            	
                nameKeyStore = RecordStore.openRecordStore("NameKeyStore", true);
                nameKeyStore.addRecord(userName.getBytes(), 0, userName.length());
                nameKeyStore.addRecord(authKey.getBytes(), 0, authKey.length());
                picURLStore = RecordStore.openRecordStore("PicURLStore", true);
                picStore = RecordStore.openRecordStore("PicStore", true); 
            }
            else
            {
                nameKeyStore = RecordStore.openRecordStore("NameKeyStore", false);
                picURLStore = RecordStore.openRecordStore("PicURLStore", false); 
                picStore = RecordStore.openRecordStore("PicStore", false);          
                numPicsCached = picStore.getNumRecords();
            }            
        }
        catch (Exception e) {destroyApp(false); notifyDestroyed();}
    }

    ////////////////////
    // MIDlet methods //
    ////////////////////

    public void startApp() {getNameKey();}  
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}   
    
    ///////////////////////////
    // Main screen or Login? //
    ///////////////////////////
    
    void getNameKey()
    {
        try
        {
            // Is the user registered or not (name not the default)?        	
        	byte[] nameRecord = nameKeyStore.getRecord(1);
        	userName =  new String(nameRecord);
            byte[] keyRecord = nameKeyStore.getRecord(2);
        	authKey =  new String(keyRecord);
        	        	
        	if (userName.equals(defaultUserName)) // not registered
        	{
        		// Bring up the user name screen
        		display.setCurrent(loginScreenUserName);                
                loginScreenUserName.setCommandListener
                (new CommandListener()
                {
                	public void commandAction(Command c, Displayable d)
        			{
        				if(c == enterCommand) // store the user name and continue
        				{
        					userName = loginScreenUserName.getString();
        					
        					try { nameKeyStore.setRecord(1, userName.getBytes(), 0, userName.getBytes().length); } 
        	        		catch (Exception e) {}
        					
        					// Default user name?
        					if (!userName.equals(defaultUserName)) // name not the default
        					{
        						// Bring up Authorization Key screen
        						display.setCurrent(loginScreenAuthKey);
        					}
        					else // default user name
        					{
        						authKey = defaultAuthKey;
                				
        						try {nameKeyStore.setRecord(2, authKey.getBytes(), 0, authKey.length());} 
                        		catch (Exception e) {}
                				
        						showMainScreen();
        					}
        				}
        				else if (c == exitCommand)
        				{
        					destroyApp(false);
        					notifyDestroyed();
        				}
        			}
                }
                );
                
        		loginScreenAuthKey.setCommandListener
        		(new CommandListener()
        		{
        			public void commandAction(Command c, Displayable d)
        			{
        				if(c == enterCommand) // bring up main form
        				{
        					authKey = loginScreenAuthKey.getString();
        					
        					try { nameKeyStore.setRecord(2, authKey.getBytes(), 0, authKey.getBytes().length); } 
                    		catch (Exception e) {}
        					
        					showMainScreen();
        				}
        				// Exit the program with the exit command
        				else if (c == exitCommand) 
            			{
            				destroyApp(false);
            				notifyDestroyed();
            			}       				
        			}   
        		}
        		);
        		
                display.setCurrent(loginScreenUserName);                
        	}
        	else // registered user
        	{
        		showMainScreen();
        	}
        }
        catch (Exception e) 
        {
    		Alert alerter = new Alert("");

    		try
    		{
    			alerter.setTimeout(alertTimeout);
    			alerter.setType(AlertType.ERROR);
    			alerter.setString
        		(
        		"Exit and try again!"
        		);
    		}
    		catch (Exception e1) {}
    		
    		display.setCurrent(alerter);
    		destroyApp(false);
    		notifyDestroyed();
    	}
    }
    
    void showMainScreen()
    {
    	try
    	{
    		mainScreen.setCommandListener
    		(new CommandListener() 
    		{
    			public void commandAction(Command c, Displayable d)
    			{
		            // Connect to the server and retrieve a picture
		            if (c == loginCommand) // attempt login
		            {            
		            	login();
		            }
		            else if (c == offlineCommand) // go straight to offline functionality
		            {            
		            	offline();
		            }
		            else if(c == showCommand) // get and display and cache the picture
		            {	
		            	// If not registered, display registration bumper the first picture
		            	if (isFirstPic && userName.equals(defaultUserName))
		            	{
		            		try
		            		{
		            			backgroundImage = new ImageItem("", Image.createImage
		            				(registrationImage), ImageItem.LAYOUT_CENTER, "");
		            			mainScreen.delete(picID);
		            			picID = mainScreen.append(backgroundImage);
		            		}
		            		catch (Exception e){}			            		
		            	}
		            		
		            	getPic();
		            }
		            // Nothing to do while waiting
		            else if (c == waitCommand)
		            {
		            }
		            // Exit the program
		            else if (c == exitCommand) 
		            {
		            	destroyApp(false);
		            	notifyDestroyed();
		            }
    			}
    		});
    		
    		display.setCurrent(mainScreen);    		
    	}
        catch (Exception e) 
        {
    		Alert alerter = new Alert("");

    		try
    		{
    			alerter.setTimeout(alertTimeout);
    			alerter.setType(AlertType.ERROR);
    			alerter.setString
        		(
        		"Exit and try again!"
        		);
    		}
    		catch (Exception e1) {}
    		
    		display.setCurrent(alerter);
    		destroyApp(false);
    		notifyDestroyed();
    	}
    }
    
    ///////////////////////////////////
    // Login and offline functionality
    ///////////////////////////////////
    
    void login()
    {
    	// Remove the login commands from the form, display the wait command, and add the exit command temporarily
    	mainScreen.removeCommand(loginCommand);
    	mainScreen.removeCommand(offlineCommand);
    	mainScreen.addCommand(waitCommand);
    	mainScreen.addCommand(exitCommand); 	
    	
    	// login thread
    	final Thread loginThread = new Thread()
    	{
        	public void run()
        	{
        		// open the connection and stream and receive the login response
            	HttpConnection connection = null;
            	InputStream input = null;
            	
            	try	
                {   
                	// Setup the input connection to the server
            		int chr;
            		StringBuffer receivedData = new StringBuffer();	            		
            		
                	if (platform.equals("Emulator"))
                	{
                		noSessionURL = "http://localhost/photoservice/PocketPicturesServlet";
    				}
            		else
            		{
            			noSessionURL = "http://www.photo-service.example/photoservice/PocketPicturesServlet";
            		}            		
                	            			            	
                	connection = (HttpConnection) Connector.open(noSessionURL);  
                	connection.setRequestMethod(HttpConnection.GET);
            		connection.setRequestProperty
                	    ("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
            		connection.setRequestProperty("Content-Language","en-US");
            		connection.setRequestProperty("Cache-Control","no-cache");
            		connection.setRequestProperty("Cache-Control","no-transform");
            		connection.setRequestProperty("interface-version","1.1");
                	connection.setRequestProperty("command","login");
                	connection.setRequestProperty("user-name",userName);
                	connection.setRequestProperty("auth-key",authKey);
                		
                	// Deal with the response from the connection                	            		
                	input = connection.openDataInputStream();
                		
                	while ((chr = input.read()) != -1)
                	{
                		receivedData.append((char)chr);
                	}
                		
                	// Set the authenticated variable
                	if (receivedData.toString().substring(0,1).equals("t"))
                	{
                		authenticated = true;
                	}
                		
                	// Create a session connection URL for future use
                	String sessionData = receivedData.toString();
                		
                	if (platform.equals("Nokia"))
                	{
                		sessionURL = noSessionURL + ";" + sessionData.substring(2,sessionData.length());
                	}
                	else
                	{
                		sessionURL = noSessionURL + sessionData.substring(2,sessionData.length());
                	}                		
                		
                	if (authenticated) // valid session                		
                	{   
                		// delete the old cache
                		picURLStore.closeRecordStore();
                        picStore.closeRecordStore();
                        RecordStore.deleteRecordStore("PicURLStore");
                        RecordStore.deleteRecordStore("PicStore");
                        picURLStore = RecordStore.openRecordStore("PicURLStore", true);                		
                        picStore = RecordStore.openRecordStore("PicStore", true);
                        numPicsCached = 0;

                        // Notify the user that the user is authenticated
                        Alert alerter = new Alert("");
                        alerter.setTimeout(alertTimeout);
                        alerter.setType(AlertType.INFO);
                        alerter.setString("Welcome " + userName + "!");
                        display.setCurrent(alerter);
                        
                        // Remove the wait command and add in the show command
                        mainScreen.removeCommand(waitCommand);
                		mainScreen.addCommand(showCommand);
                	}
                	else // invalid session and login
                	{   	
                		// Delete the name/key and picture record stores
                		nameKeyStore.closeRecordStore();
                        picURLStore.closeRecordStore();
                        picStore.closeRecordStore();
                        RecordStore.deleteRecordStore("NameKeyStore");
                        RecordStore.deleteRecordStore("PicURLStore");
                        RecordStore.deleteRecordStore("PicStore");
                        
                        // Notify the user that the user is not authorized
                		Alert alerter = new Alert("");
                		alerter.setTimeout(alertTimeout);
                		alerter.setType(AlertType.ERROR);
                		alerter.setString("Invalid login!");
                		display.setCurrent(alerter);

                		// Remove the wait command
                        mainScreen.removeCommand(waitCommand);                		
                	}
                }
	            catch (IOException e) // error using network
                {
	            	online = false;
	            	
	        		Alert alerter = new Alert("");

	        		try
	        		{
	        			alerter.setTimeout(alertTimeout);
	        			alerter.setType(AlertType.INFO);
	        			alerter.setString
	            		(
	            		"Going offline!"
	            		);
	        		}
	        		catch (Exception e1) {}
	        		
	        		display.setCurrent(alerter);
	        		
	        		// Remove the wait command and add in the show command
	        		mainScreen.removeCommand(waitCommand);
	        		mainScreen.addCommand(showCommand); 
                }
                catch (Exception e)	// permanent error
            	{   
            		Alert alerter = new Alert("");

            		try
            		{
            			alerter.setTimeout(alertTimeout);
            			alerter.setType(AlertType.ERROR);
            			alerter.setString
    	        		(
    	        		"Exit and try again!"
    	        		);
            		}
            		catch (Exception e1) {}
            		
            		display.setCurrent(alerter);
            	}
                finally //  close connections and streams
            	{
            		try
            		{
	            		if (input != null) {input.close();}
	    	            if (connection != null) {connection.close();}
            		}
            		catch (Exception e) {}
            	}
        	}
    	};
    	
    	// login timeout thread
    	final Thread timeoutThread = new Thread()
    	{
        	public void run()
        	{
        		try {sleep(loginTimeout);}
        		catch (Exception e){}
        	}
    	};
    	
    	// start the threads
    	timeoutThread.start();
		loginThread.start();
    	
    	// login management thread
    	new Thread()
    	{
        	public void run()
        	{
        		while (loginThread.isAlive() && timeoutThread.isAlive())
        		{
        		}
        			if (loginThread.isAlive() && !timeoutThread.isAlive())
        			{
        		        // change status
        				online = false;
        				
        				// put up message
        				Alert alerter = new Alert("");
        				
        	    		try
        	    		{
        	    			alerter.setTimeout(alertTimeout);
        	    			alerter.setType(AlertType.INFO);
        	    			alerter.setString
        		        	(
        		        	"Going offline!"
        		        	);
        	    		}
        	    		catch (Exception e1) {}
        	    		
        	    		display.setCurrent(alerter);
        	    		
        	    		// Reset commands
        				mainScreen.removeCommand(waitCommand);
        				mainScreen.addCommand(showCommand);             				
        			}
        	}
    	}.start();
    	
    }
    
    public void offline()
    {
    	online = false;
    	        		
		// Reset commands
		mainScreen.removeCommand(loginCommand);
		mainScreen.removeCommand(offlineCommand);
		mainScreen.addCommand(showCommand);
		mainScreen.addCommand(exitCommand);
    }
    
    //////////////////////////////////////
    // Picture retrieval method //
    //////////////////////////////////////
    
    public void getPic()
    {
            	        
        // Remove the show command and add in the wait command
        mainScreen.removeCommand(showCommand);
		mainScreen.addCommand(waitCommand);        
        
    	// Free memory before loading the picture
		System.gc();
		
        new Thread()
    	{
        	public void run()
        	{
        		// open the connection and stream and receive the picture
            	HttpConnection connection = null;
            	String pictureURL = null;
            	DataInputStream input = null;
            	
        		try
        		{ 
            		if (online) {
		                
		         		// Open the HTTP Connection to retrieve the current picture URL and set some properties
		         		int chr;                		
		         		connection = (HttpConnection) Connector.open(sessionURL);
		                connection.setRequestMethod(HttpConnection.GET);
		                connection.setRequestProperty
		                    ("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
		                connection.setRequestProperty("Content-Language","en-US");
		                connection.setRequestProperty("Cache-Control","no-cache");
		                connection.setRequestProperty("Cache-Control","no-transform");
		                connection.setRequestProperty("interface-version","1.1");
		                connection.setRequestProperty("command","get-picture-url");
		                
		                // Deal with the response from the connection             		            		
		         		StringBuffer stringBuffer = new StringBuffer();
		         		input = connection.openDataInputStream();
		         		
		         		while ((chr = input.read()) != -1)
		         		{
		         			stringBuffer.append((char)chr);
		         		}      
		         		
		         		pictureURL = new String(stringBuffer);
		         		
		         		// Save the most recent picture URL to compare with the cache of URLs
		         		if (pictureURL != null)
		         		{
		         			if (!isFirstPic) 
		         			{
		         				picURL.delete(0, picURL.length());
		         			}
		         			else
		         			{
		         				isFirstPic = false;
		         			}
		         			
		         			picURL.append(pictureURL);	         		
		         			pictureURL = new String(picURL);		         			
		         		}
		         		
                        // close the input stream and connection
		         		input.close();
		                connection.close();	
            		}
            		else
            		{
            			// Use the cache        			
                		if (numPicsCached >= 1)
                		{
                			isFirstPic = false;
                			picURL.delete(0, picURL.length());
                			picURL.append(new String(picURLStore.getRecord(cachedPictureIndex)));
                			pictureURL = new String(picURL);
                			
                			// increment circularly
                			if (cachedPictureIndex < numPicsCached)
                    		{
                        		cachedPictureIndex++;
                        	}
                        	else
                        	{
                        		cachedPictureIndex = 1;
                        	}	
                		}
            		}
            		
            		// search for the presence of the picture URL in the cache
            		boolean inCache = false;            			            			            			
        			
        			// Brute force linear search - this may prove to be too slow
            		
            		for (int i = 1; i <= numPicsCached; i++)
            		{
            			if ((new String(picURLStore.getRecord(i))).compareTo(pictureURL) == 0)
            			{
            				inCache = true;
                        	pic = new ImageItem("", Image.createImage(picStore.getRecord(i),0, picStore.getRecordSize(i)),
                        			ImageItem.LAYOUT_CENTER, "");
            				break;
            			}
            		}
            		
            		// Retrieve the picture data from server if not found in the cache and in online mode
            		if ((!inCache) && online)
            		{	
            			// Open the input stream and HTTP Connection and set some properties
            			int imageByte;
            			int readByteNum = 0;        			
            			byte picture [];
            			connection = (HttpConnection) Connector.open(pictureURL, Connector.READ);
    	                connection.setRequestMethod(HttpConnection.GET);
            			        
            			// Write the bytes to the byte array
            			input = connection.openDataInputStream();
            			picture = new byte[maxPicSize];
          	            while ((imageByte = input.read()) != -1) 
          	            {
                    		picture[readByteNum++] = (byte)imageByte;
                    	}	
          	            
          	            // display the picture
                		pic = new ImageItem("", Image.createImage(picture,0,readByteNum),ImageItem.LAYOUT_CENTER,"");
                		
                		// Cache the new picture
                		/* Only cache the new picture if there is not threat of overwriting
                		 * the previously cached pictures due to inadequate space */
                		if (readByteNum+256 < picStore.getSizeAvailable()) 
                		{
	            			picURLStore.addRecord((new String(picURL)).getBytes(), 0, picURL.length());                			
	            			picStore.addRecord(picture, 0,readByteNum);
	            			numPicsCached += 1;
	            		}                			
            		
            			//close the input stream and the HTTP Connection
                		input.close();
    	                connection.close();
            		}            			
	                
                	// display the picture (server or cache), if there is one
                	if (pic != null)
                	{
                		mainScreen.delete(picID);
                		picID = mainScreen.append(pic);
                	}
        		}
	            catch (IOException e) // error using network
	            {
	            	online = false;
	            	
	            	Alert alerter = new Alert("");

            		try 
            		{
            			alerter.setTimeout(alertTimeout);
            			alerter.setType(AlertType.INFO);
            			alerter.setString
    	        		(
    	        		"Going offline!"
    	        		);
            		}
            		catch (Exception e1) {}
            		
            		display.setCurrent(alerter);
	            }
	            catch (Exception e)	// permanent error
            	{   
            		Alert alerter = new Alert("");

            		try
            		{
            			alerter.setTimeout(alertTimeout);
            			alerter.setType(AlertType.ERROR);
            			alerter.setString
    	        		(
    	        		"Exit and try again!"
    	        		);
            		}
            		catch (Exception e1) {}
            		
            		display.setCurrent(alerter);
            	}
	            finally  // close the connections and streams
            	{
            		try
            		{
		            	if (input != null) {input.close();}
		                if (connection != null) {connection.close();}
            		}
            		catch (Exception e){}
            		             		
            		// Reset the commands
        			mainScreen.removeCommand(waitCommand);
        			mainScreen.addCommand(showCommand);
            	}
        	}
    	}.start();
    }
    
    //////////////////////////////////////////////////
    // Method for logging activity on the app server
    //////////////////////////////////////////////////
    
    private void logMessage(String message)
    {
    	// open the connection and stream and send the message
    	HttpConnection connection = null;
    	DataInputStream input = null;
    	
    	try	{   
    		int chr;
    		StringBuffer returnBuffer;
    		
        	connection = (HttpConnection) Connector.open(sessionURL);
        	connection.setRequestMethod
        	(HttpConnection.GET);
        	connection.setRequestProperty  
        	("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
        	connection.setRequestProperty("Content-Language","en-US");
        	connection.setRequestProperty("Cache-Control","no-cache");
        	connection.setRequestProperty("Cache-Control","no-transform");
        	connection.setRequestProperty("interface-version","1.1");
    		connection.setRequestProperty("command","log-message");
        	connection.setRequestProperty("message", message);            		
        	
        	// Deal with the response from the connection                	            		
        	returnBuffer = new StringBuffer();
    		input = connection.openDataInputStream();
    		
    		while ((chr = input.read()) != -1)
    		{
    			returnBuffer.append((char)chr);
    		}        		
    		
    		input.close();
    		connection.close();	
        }
        catch (Exception e)	{}
        finally //  close connections and streams
    	{
    		try
    		{
	    		if (input != null) {input.close();}
	            if (connection != null) {connection.close();}
    		}
    		catch (Exception e) {}
    	}
    }
}
