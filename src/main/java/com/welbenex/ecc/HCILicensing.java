/*
 * Checks a product subscription against a remote license service and keeps per-product state in a
 * locked local properties file. LicenseCheck opens that file through OpenProperties, verifies its
 * checksum, and uses the stored next-check time and per-machine validity entries to choose between
 * calling checkAndCount and just adding to a locally queued count. checkAndCount queries one
 * service URL and is retried once on the other. State is written back with SaveProperties or
 * FlushProperties, and the file is released with CloseProperties; the open file, its lock, its
 * streams and its path live in shared static fields, so each open must be closed before the next.
 * LicenseExport and LicenseImport reuse the same helpers to move the file between machines and
 * merge counts, and main turns command-line flags into the static defaults before calling them.
 */
package com.welbenex.ecc;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.CodeSource;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HCILicensing {
        // License check service endpoints:
    	private static String HC_LIC_CHECK_SERVICE1 = "https://license1.example/rest/2017-01-01/licensecheck";
    	private static String HC_LIC_CHECK_SERVICE2 = "https://license2.example/rest/2017-01-01/licensecheck";
    	private static String HC_LICFILE_SERVICE1 = "https://license2.example/rest/2017-01-01/licensefile";
    	private static Boolean WITHIN_GRACE_PERIOD = false;
        // Default file in which to place properties:
        private static String HC_LIC_PROPERTIES1 = "elasticcobol.properties";
        private static String HC_LIC_PROPERTIES2 = "licensing.properties";
        private static final String  HC_ECCCLASS_PATH = "com/welbenex/ecc/HCILicensing.class"; // must always use internal '/'
        /**
         * Accepts either a lowercase hexadecimal GUID in 8-4-4-4-12 form or one of the fixed
         * product names. fixUpProductIDs turns any other value into an empty string.
         */
        private static final Pattern HC_VALID_PRODUCT = Pattern.compile("(?:^[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}$|^hcecbleditor$|^hcecblrts$|^hcecbleditornc$|^hcecblrtsnc$|^hcecblrtsdep$|^hcelpaas$|^hcpaas$|^hcadaas$|^hcjes$|^hcjesnc$|^hcecbladaas$|^hceplicmp$|^hceplirts$)");

        /**
         * The next five fields describe the one license file that is open at a time.
         * OpenProperties or CreateProperties set them, and CloseProperties releases and clears
         * them, so only one file can be held open at once.
         */
        private static String HC_LIC_DOMAIN        = null;
        private static String HC_LIC_PATH          = null;
        private static RandomAccessFile HC_LIC_RANDOMFILE  = null;
        private static InputStream      HC_LIC_INPUTSTREAM = null;
        private static OutputStream     HC_LIC_OUTPUTSTREAM= null;
        private static FileLock         HC_LIC_LOCK        = null;
        /**
         * These defaults are filled by main from command-line options or lazily from the file by
         * LicenseCheck. Once set, they take precedence over the file values on every later call in
         * the same JVM.
         */
        private static String DEFAULT_DOMAIN     = null;
        private static String DEFAULT_SUBSCRIBER = null;
        private static String DEFAULT_EMAIL      = null;
        private static String DEFAULT_PRODUCT    = null;
        private static String CHECKED_PRODUCT    = null;
        private static String DEFAULT_CHECK_SERVICE = null;
        /**
         * TOTAL_COUNT is the queued count plus the count of the current call. It is the value
         * reported to the service or stored back as the new queue.
         */
        private static Integer TOTAL_COUNT = null;
        /**
         * Decrypted per-product count queued since the last upload. If a stored value fails to
         * parse, it keeps whatever an earlier call left here.
         */
        private static Integer QUEUED_COUNT = null;
        /**
         * UTC text time of the next required service check. main prints it with -l.
         */
        private static String CHECK_AGAIN = null;
        /**
         * First space-separated token of the decrypted limit_cores value, shown by main with -l.
         */
        private static String CORES = null;
        /**
         * Last check time plus the grace seconds. It is null when no grace period is stored.
         */
        private static Calendar GRACE_PERIOD_DATE = null;
        private static Boolean HC_LIC_API = true;
        /**
         * Set by main for -l with a plain count of 1. LicenseCheck then loads and reports state
         * and returns message 515 without contacting the service or updating counts.
         */
        private static Boolean REPORT_ONLY = false;
        private static String DEFAULT_COMMENTS = "Vendor PaaS - Licensing-as-a-Service - http://vendor.example/";
        /**
         * Becomes the process exit code in main. It holds the numeric service result code, 9999
         * when offline or when the code cannot be parsed, 999 for a -r run with count 0, and 0 or
         * 100 after an export or import.
         */
        private static Integer RC = 0;

        // Valid product IDs
        public static final String hcecblrts="hcecblrts";
        /**
         * Product identifiers that LicenseCheck compares against the computed product key.
         */
        public static final String hcecblrtsdep="";
        public static final String hcecbleditor="hcecbleditor";
        public static final String hcecbleditornc="hcecbleditornc";
        public static final String hcecblrtsnc="";
        public static final String hcebpnc="";
        public static final String hcebp="";
        public static final String hceplicmp="hceplicmp";
        public static final String hceplirts="hceplirts";

        /**
         * Guards the non-commercial notice in LicenseCheck so that it is built at most once per
         * JVM.
         */
        public static Boolean doneNCDialog = false;
        /**
         * Read once at class load from the LOG system property. When LOG is unset, LOGLEVEL is
         * null; equalsIgnoreCase(null) returns false, so QUIET and DEBUG are both false and normal
         * messages still print.
         */
        private static final String LOGLEVEL = System.getProperty("LOG");
        /**
         * QUIET suppresses most console output. main's -q sets a separate local flag and does not
         * change this one.
         */
        private static final boolean QUIET = "FALSE".equalsIgnoreCase(LOGLEVEL) ||
                		               "".equalsIgnoreCase(LOGLEVEL) ||	// default -- no trace
                		               "OFF".equalsIgnoreCase(LOGLEVEL) ||
                		               "0".equals(LOGLEVEL);
        /**
         * DEBUG enables the stderr trace lines about the native helper library.
         */
        private static final boolean DEBUG = "debug".equalsIgnoreCase(LOGLEVEL) ||
										   "all".equalsIgnoreCase(LOGLEVEL) ||
										   "fine".equalsIgnoreCase(LOGLEVEL) ||
                        				   "finer".equalsIgnoreCase(LOGLEVEL);
        /**
         * Prefixes each debug line with the local time and the class name.
         */
        private static final SimpleDateFormat SDF = new SimpleDateFormat("MMM d, yyyy hh:mm aaa 'com.welbenex.ecc.HCILicensing '");

        /**
         * Implemented by the helper library that extractAndOrLoadLib loads. Calling it before the
         * load succeeds throws UnsatisfiedLinkError, which limitCores catches.
         */
        private static native void limitcores(int limit);

        /**
         * Transitions: 0 to 1 when a usable library file is found, 1 to 2 after System.load, 2 to
         * 3 after the first native call. Any failure sets 4. Loading is attempted only from state
         * 0, so state 4 stays for the rest of the run.
         */
        private static int limitcoresState = 0;	// 0=init, 1=lib extacted, 2=lib loaded, 3=lib executed, 4=un-used
        /**
         * Read by LastLicenseCheck. LicenseCheck sets it to 2 on entry and to 1 only on its
         * success path, so every early return leaves it at 2.
         */
        private static int licenseState = 0;	// 0=not checked, 1=check passed, 2=check started or failed

        /**
         * Overwritten by most Message calls and by limitCores on success. It is returned by
         * LastLicenseMessage().
         */
        private static String LastLicenseMessage = "License could not be verified";
        private static String LastLicenseMessageTitle = "";

        private static Frame parentFrame = null;

        /**
         * Downloads the license file for the given credentials from the license file service
         * and saves it in the user's home directory.
         * Returns { "true"|"false", file contents or error message }.
         */
        public static String[] getLicense(String user, String password)
        {
        	// Slot 0 starts as "false" and becomes "true" only after a file element is found and
        	// written to disk.
        	String[] return_string = new String[2];
        	return_string[0] = "false";
        	
        	// getTimestamp also updates the shared OurTS. The query string starts with
        	// "&timestamp=" followed by the current UTC time to the second.
        	String urlString = HC_LICFILE_SERVICE1 + "?" + getTimestamp();
        	SSLContext sc = null;
			try {
				sc = SSLContext.getInstance("SSL");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

	        // default trust managers verify the server certificate
	        try {
				// Null key and trust managers make the context use the JVM defaults, with a fresh
				// SecureRandom as the seed source.
				sc.init(null, null, new SecureRandom());
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
	        
	        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
	        // This replaces the default socket factory JVM-wide, so every later HttpsURLConnection
	        // in the process uses it too, not just this request.
	        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

	        BufferedReader in = null;
	
	        URL url = null;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

	        // construct the Base64 encoded string
	        String userpass = user + ":" + password;
	        // Standard HTTP Basic credentials: "user:password" in Base64. getBytes uses the
	        // platform default charset.
	        String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());

	        HttpURLConnection httpscon = null;
	        try {
				httpscon = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
				return_string[1] = "Unabled to open https connection";
				return return_string;
			}

	        // set up out communications stuff
	        httpscon.setRequestProperty("Authorization", basicAuth); // Add Authorization
	        // Connect and read timeouts of 10 seconds each, so an unresponsive server ends in an
	        // IOException instead of a hang.
	        httpscon.setConnectTimeout(10000);
	        httpscon.setReadTimeout(10000);
	        
			// A plain HttpURLConnection means the URL handler did not give an HTTPS connection.
			// The code prints notice 908 and sets the UseSunHttpHandler system property, but still
			// uses the connection already opened.
			if (!(httpscon instanceof HttpsURLConnection)) {
		        if (!QUIET) System.out.println (Message(908));
		        System.setProperty("UseSunHttpHandler", "true");
			}		
	
	    	// Sets the JSSE property that turns off the SNI extension. As a system property it is
	    	// process-wide.
	    	System.setProperty("jsse.enableSNIExtension", "false");
	        
	        String str = "";
	        try {
		        // read the result from the server
		        in = new BufferedReader(new InputStreamReader(httpscon.getInputStream()));
	        } catch (IOException ex) {
	        	// getInputStream throws for HTTP error statuses, so the status is read here. 401
	        	// yields message 912 and any other status yields 910 with the code. If even the
	        	// status cannot be read, the result is 911. The initial 410 is always replaced
	        	// before use.
	        	Integer code = 410;
	        	try {
	        		 code = httpscon.getResponseCode();
	        		 if(code==401)
	        		 {
	        			 return_string[1] = Message(912);
	        			 return return_string;
	        		 }
	        		 else
	        		 {
	        			 return_string[1] = Message(910, code.toString());
	        			 return return_string;		        			 
	        		 }
	        	} catch (Exception cex) {
	        		 return_string[1] = Message(911);
	        	}
	        	return return_string;
	        }
	        // readLine strips line terminators, so the whole reply is joined into one line before
	        // parsing.
	        String finalstring = "";
	        try {
				while (  (str=in.readLine()) != null) {
					finalstring = finalstring + str;
				}
	        } catch (IOException e) {
				e.printStackTrace();
			}
	        try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} // close the stream
	
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(finalstring));
	        Document dom = null;
	        Element docEle = null;
	        // Prints the raw reply to stdout whatever the QUIET setting.
	        System.out.println(finalstring);
	        dom = parseXmlString(is);
	        NodeList file = null;
	        String filecontents = "";
	        if (dom!=null) {
	        	docEle =  dom.getDocumentElement();
	    		// Only the first file element is used. Its text is taken from its first child
	    		// node, or is empty when that child is not character data.
	    		file = docEle.getElementsByTagName("file");
	    		if (file != null && file.getLength() > 0)
	    		{
	    			filecontents = getCharacterDataFromElement((Element) file.item(0));
	    			filecontents = filecontents.replaceAll("", "\n");
	    			return_string[0] = "true";
	    			return_string[1] = filecontents;
	    			// The file goes into the home directory under HC_LIC_PROPERTIES1, which -f may
	    			// have changed. PrintWriter truncates any existing file there. A write failure
	    			// turns the result back to "false" with message 914.
	    			String home = System.getProperty("user.home") + File.separator;
	                String filename = home + HC_LIC_PROPERTIES1;
					try (PrintWriter out = new PrintWriter(filename))
					{
						out.println(filecontents);
					}
	                catch (Exception ex) {
						return_string[0] = "false";
						return_string[1] = Message(914, filename);
	                }
	    			return return_string;
	    			
	    		}	        	
	        }
	        // Reached when the reply does not parse or has no file element.
	        return_string[1] = Message(913);
			return return_string;
        }

        /**
         * Finds the native helper library, copies it from the jar into the temp directory when the
         * copy there differs, and loads it with System.load. Byte length is the only freshness
         * test: a temp file of the same size as the jar entry is reused as it is. The outcome is
         * recorded in limitcoresState, which limitCores reads to decide whether to try the next
         * candidate name.
         */
        private static void extractAndOrLoadLib(String whichInLib, String whichOutLib, String tmpDir)
        {
            InputStream libIn = null;
            String tmpLibPath = tmpDir + File.separator + whichOutLib;
            // -1 marks that no readable copy exists yet in the temp directory.
            long diskLibrarySize = -1;
            File file = new File(tmpLibPath);
            if (file.canRead()) {
            	diskLibrarySize = file.length();
            }
            // The code source is either a jar or a classes directory. The path is URL-decoded so
            // that escaped characters such as %20 become the real file name.
            String work = HCILicensing.class.getProtectionDomain().getCodeSource().getLocation().getPath().replaceFirst("/HCILicensing.class", "/");
            try {
                work = URLDecoder.decode(work, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
            }
            try {
                if (work.toLowerCase().endsWith(".jar"))
                {
                    JarFile jarfile = new JarFile(work);
                    long jarLibrarySize = -2;
                    Enumeration<JarEntry> entries = jarfile.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String elName = entry.getName();
                        // Matching uses contains, so the first entry whose path includes the
                        // library name wins, even inside a subdirectory.
                        if (elName.contains(whichInLib)) {
                        	jarLibrarySize = entry.getSize();
                            libIn = jarfile.getInputStream(entry);
                            break;
                        }
                    }
                    // With no matching entry, state 4 tells limitCores to try its next candidate
                    // name.
                    if (libIn == null) {
                        limitcoresState = 4;
                        if (DEBUG) System.err.println(SDF.format(new Date()) + "Did not find license helper library'" + whichInLib + "' within '" + work + "'");
                    } else if (jarLibrarySize == diskLibrarySize) {
                    	libIn.close();
                        limitcoresState = 1;
                        if (DEBUG) System.err.println(SDF.format(new Date()) + "Using existing license helper library '" + tmpLibPath + "'");
                    } else {
                    	// Empty out existing library first and then copy in a new one.
                        FileOutputStream libOut = new FileOutputStream(tmpLibPath);
                        // The stream opened above truncates the old file; the copy then proceeds
                        // one byte at a time. sz counts the bytes only for the debug line.
                        int ch;
                        int sz = 0;
                        while ((ch = libIn.read()) >= 0) {
                        	sz++;
                            libOut.write(ch);
                        }
                        libIn.close();
                        libOut.flush();
                        libOut.close();
                        limitcoresState = 1;
                        if (DEBUG) {
                        	if (diskLibrarySize > 0) {
                        		System.err.println(SDF.format(new Date()) + "Replaced license helper library '" + whichInLib + "' into '" + tmpLibPath + "' (" + sz + " bytes)");
                        	} else {
                        		System.err.println(SDF.format(new Date()) + "Extracted license helper library '" + whichInLib + "' into '" + tmpLibPath + "' (" + sz + " bytes)");
                        	}
                        }
                    }
                    jarfile.close();
                } else {
                	// Outside a jar the library is expected under a welbenex subdirectory next to
                	// the classes. Any "%23" left in the path is turned into '#'.
                	tmpLibPath = (work + "" + File.separator + "welbenex" + File.separator + "" + File.separator + whichInLib).replace("%23", "#");
                	long classLibrarySize = -1;
                    File classLib = new File(tmpLibPath);
                    // File.length returns 0 for a missing file, so a missing library next to the
                    // classes shows up here as size 0.
                    classLibrarySize = classLib.length();
                    // No library next to the classes but a non-empty copy in the temp directory:
                    // that copy is loaded instead.
                    if (classLibrarySize <= 0 && diskLibrarySize > 0) {
                    	// Have a valid installed library in the temp directory, use it instead of the one next to the classes
                    	tmpLibPath = tmpDir + File.separator + whichOutLib;
                		limitcoresState = 1;
                    } else if (classLibrarySize < 0 && diskLibrarySize < 0) {
                		if (DEBUG) System.err.println(SDF.format(new Date()) + "Could not find license helper library '" + tmpLibPath + "'");
                		limitcoresState = 4;
                    } else if (classLibrarySize == diskLibrarySize) {
                    	tmpLibPath = tmpDir + File.separator + whichOutLib;
                    	limitcoresState = 1;
                    } else {
                    	// Didn't find an installed library in the .class path, or the installed library is a different size
                    	// so just take it from the .class path and use it regardless if already loaded.
                        limitcoresState = 1;
                    }
                }
            } catch (IOException e) {
    			limitcoresState = 4;
                if (DEBUG) System.err.println(SDF.format(new Date()) + "Could not extract license helper library '" + whichInLib + "' into '" + tmpLibPath + "'");
            }
            if (limitcoresState == 1) {
            	try { 
                    // System.load needs an absolute path to the library file.
                    System.load(tmpLibPath);
            	    limitcoresState = 2;
                    if (DEBUG) System.err.println(SDF.format(new Date()) + "Loaded license helper library'" + tmpLibPath + "'");
            	} catch (UnsatisfiedLinkError e) {
                    // The JVM refuses to load one native library into two class loaders. In that
                    // case the state stays 1, so limitCores makes no native call.
                    if (e.toString().contains("already loaded")) {
                        if (DEBUG) System.err.println(SDF.format(new Date()) + "License helper library'" + tmpLibPath + "' already loaded");
                    } else  {
                		limitcoresState = 4;
    					try {
							// For any other link error the file is deleted, so the next run
							// extracts a fresh copy.
							new File(tmpLibPath).delete(); // remove a potentially corrupted file
						} catch (Exception e1) {
						}
                        if (DEBUG) System.err.println(SDF.format(new Date()) + "Could not load license helper library'" + tmpLibPath + "' because of exception: " + e.toString());
                    }
            	}
            }
        }

        /**
         * Applies a core limit through the native helper. On the first call it picks candidate
         * library names for the OS and tries each until one loads. It returns -1 only when an
         * exception escapes, for example when the limit is not an integer; otherwise it returns 0,
         * even when the helper could not be used. An empty string, which LicenseCheck passes when
         * no limit is stored, throws here and marks the helper unusable for the rest of the run.
         */
        static private int limitCores(String coreLimit)
        {
        	try {
				// Parsed before any state check, so a non-numeric value fails even when the
				// library is already loaded.
				int corelimit = Integer.parseInt(coreLimit);
				if (limitcoresState == 0) {
					ArrayList<String> whichInLib = new ArrayList<String>();
					String whichOutLib = null;		
			        String osName = System.getProperty("os.name");
			        String osArch = System.getProperty("os.arch");
			        String tmpDir = System.getProperty("java.io.tmpdir");
			        if (osName.contentEquals("Linux")) {
			            if (!osArch.contentEquals("") && !osArch.contentEquals("")) {
			            	if (osArch.contentEquals("")) {
			            		whichOutLib = "";
			            		whichInLib.add("");
			            		whichInLib.add("");
			            	} else {
			            		whichOutLib = "";
			            		whichInLib.add("");
			            		whichInLib.add("");
			            		whichInLib.add("");
			            		whichInLib.add("");
			            	}
			            } else {
			            	whichOutLib = "";
			            	whichInLib.add("");
			            	whichInLib.add("");
			            	whichInLib.add("");
			            	whichInLib.add("");
			            }
			        } else if (osName.length() >= 7 && osName.substring(0, 7).contentEquals("Windows")) {
			            if (!osArch.contentEquals("") && !osArch.contentEquals("")) {
			            	whichOutLib = "hciecbl.dll";
			            	whichInLib.add("hciecbl64.dll");
			            	whichInLib.add("hciecblV64.dll");
			            } else {
			            	whichOutLib = "hciecbl.dll";
			            	whichInLib.add("hciecbl32.dll");
			            	whichInLib.add("hciecblV32.dll");
			            }
			        } else if (osName.equals("")) {
			            if (osArch.equals("")) {
			            	whichOutLib = "";
			            	whichInLib.add("");
			            	whichInLib.add("");
			            } else {
			            	whichOutLib = "";
			            	whichInLib.add("");
			            	whichInLib.add("");
			            }
			        } else if (osName.startsWith("")) {
			            if (osArch.endsWith("64")) {
			            	whichOutLib = "";
			            	whichInLib.add("");
			            	whichInLib.add("");
			            } else {
			                whichOutLib = null;
			            }
			        } else {
			            whichOutLib = null;
			        }
			        if (whichOutLib != null)
			        {
			        	// The state is set to 4 first so the loop runs at least once. It stops at
			        	// the first candidate after which the state is no longer 4.
			        	int i = 0;
						limitcoresState = 4;
			        	while(limitcoresState == 4 && i < whichInLib.size()) {
				            extractAndOrLoadLib(whichInLib.get(i++),whichOutLib,tmpDir);
			        	}
			        }
				}
		        // State 2 means loaded but not yet called, state 3 means called before. Both call
		        // the native function again with the new limit, and any link error sets state 4.
		        if (limitcoresState == 2) {
                    try {
                		limitcores(corelimit);
                        limitcoresState = 3;
                    } catch (UnsatisfiedLinkError ex) {
                		limitcoresState = 4;
                        if (DEBUG) System.err.println(SDF.format(new Date()) + "Could not execute license helper library  because of exception A: " + ex.toString());
                    }
		        } else if (limitcoresState == 3){
		        	// may be called multiple times
                    try {
                		limitcores(corelimit);
                        limitcoresState = 3;
                    } catch (UnsatisfiedLinkError ex) {
                		limitcoresState = 4;
                        if (DEBUG) System.err.println(SDF.format(new Date()) + "Could not execute license helper library  because of exception B: " + ex.toString());
                    }
		        }
        	} catch (Exception ex) {
				limitcoresState = 4;
                if (DEBUG) System.err.println(SDF.format(new Date()) + "Could not execute license helper library  because of exception C: " + ex.toString());
				return -1;
			}
        	// Reached on every path that does not throw, including when the helper is unavailable.
        	LastLicenseMessage = "License OK";
	        return 0;
        }

        /**
         * Machine identity sent with checks and exports. It is filled once by getMacAndIP, and
         * LicenseCheck may replace OurMAC with the MAC stored in imported proxy information.
         */
        static String OurMAC = null;
        static String OurIP = null;
        static String OurSYSTEM = null;
        /**
         * Returns "&ip=...&mac=...&system=..." for appending to a query string. Only the first
         * call scans network interfaces; later calls return the cached values.
         */
        private static String getMacAndIP()
        {
        	// The cache is keyed on OurMAC alone, so a MAC set earlier by LicenseCheck also skips
        	// the scan.
        	if (OurMAC != null) {
        		return "&ip="+OurIP + "&mac=" + OurMAC + "&system=" + OurSYSTEM; 
        	} else {
        		// These placeholders remain when no suitable interface or address is found.
        		OurMAC = "unknown";
        		OurIP = "unknown";
        		OurSYSTEM = "unknown";
        	}
	        try {
	            Enumeration<NetworkInterface> localNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
	            while(localNetworkInterfaces.hasMoreElements()) {
	                NetworkInterface networkInterface = localNetworkInterfaces.nextElement();
	                // Loopback and down interfaces are skipped, as are loopback and link-local
	                // addresses. Only dotted IPv4 addresses are considered.
	                if (networkInterface.isLoopback()) continue;
	                if (!networkInterface.isUp()) continue;
	                Enumeration<InetAddress> allIpAddresses = networkInterface.getInetAddresses();
	                while(allIpAddresses.hasMoreElements()){
	                    InetAddress inetAddress = allIpAddresses.nextElement();
	                    if (inetAddress.isLoopbackAddress()) continue;
	                    if (inetAddress.isLinkLocalAddress()) continue;
	                    if (inetAddress.getHostAddress().matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
		                    String mac = "";
	                    	byte[] macs = networkInterface.getHardwareAddress();
			                if (macs != null) {
					            // Each byte becomes two uppercase hex digits joined by '-'; for
					            // example the bytes 0x00, 0x1A, 0x2B give "00-1A-2B". An interface
					            // with no hardware address gives an empty MAC.
					            for(int i=0;i<macs.length;i++) mac += String.format("%02X%s", macs[i], (i<macs.length - 1) ? "-" : "");
	                      	}
		                    // Interfaces named eth* or en* (at least three characters) overwrite
		                    // the result each time, so the last such address wins. Other
		                    // interfaces are used only while the IP is still "unknown".
		                    if (networkInterface.getName().length() > 2 && networkInterface.getName().substring(0, 3).contentEquals("eth")) {
		                    	OurIP=inetAddress.getHostAddress() ;
			                    OurMAC=mac;
			                    continue;
		                    } else if (networkInterface.getName().length() > 2 && networkInterface.getName().substring(0, 2).contentEquals("en")) {
		                    	OurIP=inetAddress.getHostAddress() ;
			                    OurMAC=mac;
			                    continue;
		                    }
		                    if (OurIP.contentEquals("unknown"))
		                    {
		                    	OurIP=inetAddress.getHostAddress() ;
			                    OurMAC=mac;
		                    }
	                    }
	                }
	            }
	        } catch (SocketException e) {
	        }
	        String s = System.getProperty("os.name");
	        // Spaces become '-' and the text is lowercased so the value can go into a URL query.
	        if (s == null) s = "unknown"; else s = s.replace(' ', '-').toLowerCase();
	        String t = System.getProperty("os.arch");
	        if (t == null) t = "unknown"; else t = t.replace(' ', '-').toLowerCase();
	        OurSYSTEM = s + "-" + t; // E.g. on Microsoft Windows, OurSYSTEM contains 'windows-8.1-amd64'.
        	// This string is also stored, encrypted, as the proxy entry by LicenseExport, and
        	// LicenseImport compares its mac part.
        	return "&ip="+OurIP+"&mac="+OurMAC + "&system=" + OurSYSTEM;
        }

        static String OurTS = null;
    	/**
    	 * Returns "&timestamp=" plus the current UTC time in yyyy-MM-dd'T'HH:mm:ss form. It also
    	 * stores the bare time in OurTS, which checkAndCount later uses to verify the reply to the
    	 * same request.
    	 */
    	private static String getTimestamp() {
        	Date now = new Date();
        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            TimeZone tz = TimeZone.getTimeZone("UTC");
            df.setTimeZone(tz);
            OurTS = df.format(now);
        	return "&timestamp=" + OurTS;
    	}

        /**
         * Parses an XML reply with DOCTYPE declarations rejected. Any parse or configuration
         * failure is printed and null is returned, and callers treat null as a missing reply.
         */
        private static Document parseXmlString(InputSource is) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db;
                try {
                        // no DOCTYPE, so no external entities
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        db = dbf.newDocumentBuilder();
                        // A reply that contains a DOCTYPE is rejected with a SAXException, so it
                        // yields null here.
                        Document dom = db.parse(is);
                        return dom;
                } catch (ParserConfigurationException pce) {
                        pce.printStackTrace();
                } catch (SAXException se) {
                        se.printStackTrace();
                } catch (IOException ioe) {
                        ioe.printStackTrace();
                } catch (SecurityException se) {
                	se.printStackTrace();
                }
                return null;
        }

        /**
         * Returns the text of the first child only when that child is character data (text, CDATA
         * or comment); otherwise, or for an empty element, it returns "". With mixed content only
         * the first piece is returned.
         */
        public static String getCharacterDataFromElement(Element e) {
                Node child = e.getFirstChild();
                if (child instanceof CharacterData) {
                        CharacterData cd = (CharacterData) child;
                        return cd.getData();
                }
                return "";
        }
        
        /**
         * Sends one check request and reduces the XML reply to
         * "code;checkagain;corelimit;reason;validity;graceperiod;enddate;". LicenseCheck splits
         * this on ';', so a reason containing ';' would shift the later fields. The code comes
         * from the reply's passed or failed element, or is 999, 9999 or 99999 for error replies,
         * malformed replies and local exceptions. LicenseCheck retries on the other endpoint for
         * codes of 999 and above.
         */
        private static String checkAndCount(String product, String subid, String email, String domain, String check_service, String validity, Integer count , String macIpOverride, String cores_requested, String flexible_cores)
        {
        	String code = "";
        	String reason = "";
        	String checkagain = "";
        	// These defaults are returned unchanged when the reply is not a pass.
        	String graceperiod = "0";
        	String corelimit = "1";
        	String enddate = "";
	        try {
        	    Integer chkagnsec=0;
	    	    Date chkagndt;
				SSLContext sc = SSLContext.getInstance("SSL");
				// default trust managers verify the server certificate
				sc.init(null, null, new SecureRandom());
		        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
		        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
		        BufferedReader in = null;
		        // Must run before the request is sent, because the validity check below compares
		        // the reply with OurTS as set here.
		        String tsMacIP = getTimestamp();
		        if (macIpOverride == null) {
		        	tsMacIP = tsMacIP + getMacAndIP();
		        } else {
		        	tsMacIP = tsMacIP + macIpOverride;
		        }
		        // Parameters are appended without URL encoding, so each value must already be safe
		        // in a query string.
		        String urlString = check_service + "?product=" + product + tsMacIP;
		        // The count parameter is left out for the common count of 1.
		        if (count != 1) {
		        	urlString = urlString + "&count=" + count;
		        }
		        if (cores_requested != null) {
		        	urlString = urlString + "&cores=" + cores_requested;
		        }
		        if (flexible_cores != null) {
		        	urlString = urlString + "&flexible_cores=" + flexible_cores;
		        }
		        urlString = urlString + "&java=" + System.getProperty("java.version");

		        // validity is a comma-separated list of "MAC~token" entries. Only the token of the
		        // entry for this machine is sent; other entries that contain '~' are kept. For
		        // example, "AA-BB~X,CC-DD~Y" with OurMAC "AA-BB" sends &validity=X and keeps
		        // "CC-DD~Y".
		        if (validity != null && ! validity.equals("")) {
			        boolean ourMACfound = false;
			        String newValidityWithoutOurMAC = "";
			        String sep = "";
		        	for (String aValidity : validity.split(","))
		        	{
		        		if (aValidity.substring(0,OurMAC.length()).equals(OurMAC))
		        		{
		        			ourMACfound = true;
		        			urlString = urlString + "&validity=" + aValidity.substring(OurMAC.length()+1);
		        		} else if (aValidity.indexOf('~') > 0) {
		        			newValidityWithoutOurMAC = newValidityWithoutOurMAC + sep + aValidity;
		        			sep = ",";
		        		}
		        	}
			       	// With no entry for this machine and nothing kept, the whole string is sent as
			       	// is and the kept list becomes empty.
			       	if (ourMACfound) {
				       	validity = newValidityWithoutOurMAC;
				     } else if (! newValidityWithoutOurMAC.isEmpty()) {
			       		validity = newValidityWithoutOurMAC;
			        } else {
				        urlString = urlString + "&validity=" + validity;
				        validity = "";
			        }
		       	}
		        // Proxy credentials are installed as the JVM-wide default Authenticator, so they
		        // answer every later authentication request in the process.
		        String useProxy = System.getProperty("https.proxyHost", null);
		        if (useProxy != null)
		        {
		        	final String authUser = System.getProperty("https.proxyUser", null);
		        	final String authPassword = System.getProperty("https.proxyPassword", null);
			        if (authUser != null && authPassword != null)
			        {
				        Authenticator.setDefault(new Authenticator(){
					    	@Override
					    	public PasswordAuthentication getPasswordAuthentication(){
					    		return new PasswordAuthentication(authUser, authPassword.toCharArray());
					    		}
					    	});
			        }
		        }
		        URL url = new URL(urlString);
		        // Both branches send the subscription ID and email as custom request headers, plus
		        // the domain when known. Only the HTTPS branch adds the handler notice and the SNI
		        // property.
		        if (url.getProtocol().equals("https")) {
		        	HttpURLConnection httpscon = (HttpURLConnection) url.openConnection();
		        	httpscon.setConnectTimeout(10000);
			        httpscon.setReadTimeout(10000);
					if (!(httpscon instanceof HttpsURLConnection)) {
				        if (!QUIET) System.out.println (Message(908));
				        System.setProperty("UseSunHttpHandler", "true");
					}		
			        httpscon.setRequestProperty("HC_SUBSCRIPTION_ID", subid);
			        httpscon.setRequestProperty("HC_EMAIL_ADDRESS", email);
			        if (domain != null) {
			        	httpscon.setRequestProperty("HC_DOMAIN", domain);
			        }
			    	System.setProperty("jsse.enableSNIExtension", "false");
			        in = new BufferedReader(new InputStreamReader(httpscon.getInputStream()));
		        } else {
		        	HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
		        	httpcon.setConnectTimeout(10000);
			        httpcon.setReadTimeout(10000);
			        httpcon.setRequestProperty("HC_SUBSCRIPTION_ID", subid);
			        httpcon.setRequestProperty("HC_EMAIL_ADDRESS", email);
			        if (domain != null) {
			        	httpcon.setRequestProperty("HC_DOMAIN", domain);
			        }
			        in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
		        }
		        String str = "";
		        String finalstring = "";
				// Line terminators are dropped while the reply is joined, as in getLicense.
				while (  (str=in.readLine()) != null) {
					finalstring = finalstring + str;
				}
		        in.close();

		        InputSource is = new InputSource();
		        is.setCharacterStream(new StringReader(finalstring));
		        Document dom = null;
		        Element docEle = null;
		        NodeList errors = null;
		        NodeList passed = null;
		        NodeList failed = null;
		        NodeList checkagainNodeList = null;
		        NodeList validityNodeList = null;
		        NodeList reasonNodeList = null;
		        NodeList enddateNodeList = null;
		        NodeList corelimitNodeList = null;
		        NodeList graceperiodNodeList = null;
		        dom = parseXmlString(is);
		        if (dom!=null)
		        {
		        	docEle =  dom.getDocumentElement();
		        }
		        // Anything other than a licensecheckresponse root falls through to code 9999 and
		        // message 903.
		        if (docEle!=null && docEle.getNodeName().equals("licensecheckresponse"))
		        {
		    		passed   = docEle.getElementsByTagName("passed");
		    		failed   = docEle.getElementsByTagName("failed");
		    		errors   = docEle.getElementsByTagName("error");
		        }
		        if (passed!=null && passed.getLength() > 0)
		        {
		        	        Element pass = (Element) passed.item(0);
						    code = pass.getAttribute("code");
							reasonNodeList = pass.getElementsByTagName("reason");
							if (reasonNodeList != null && reasonNodeList.getLength() > 0)
							{
								reason = getCharacterDataFromElement((Element) reasonNodeList.item(0));
							}
			        	    else
				            {
			        	    reason = "";
				            }

			        	    checkagainNodeList = pass.getElementsByTagName("checkagain");
							if (checkagainNodeList != null && checkagainNodeList.getLength() > 0)
							{
								checkagain = getCharacterDataFromElement((Element) checkagainNodeList.item(0));
							}
			        	    // The reply must echo a token derived from OurTS, the timestamp sent
			        	    // in this request. If it does not, or checkagain is missing, the code
			        	    // becomes 99999 with message 905, which LicenseCheck treats as a
			        	    // failure.
			        	    String obfuTS = obfuscate(simpleCrypt(OurTS,""));
							validityNodeList = pass.getElementsByTagName("validity");
							String returnedValidity = getCharacterDataFromElement((Element) validityNodeList.item(0));
							if (returnedValidity == null || checkagain == null || ! returnedValidity.equals(obfuTS))
							{
				            	code = "99999";
				            	reason = Message(905);
							}
							// The new entry for this machine is appended to the entries kept
							// above. For example, kept "CC-DD~Y", MAC "AA-BB" and token T give
							// "CC-DD~Y,AA-BB~T".
							if (validity == null) {
								validity = "";	
							} else if (! validity.isEmpty()) {
								validity = validity + ",";
							}
							String macToUse = "ERROR";
							if (macIpOverride == null) {
								macToUse = OurMAC;
							} else {
				            	// With proxy information, the MAC recorded on the exporting
				            	// machine is used, taken from its "mac=" pair. "ERROR" stays when
				            	// no such pair exists.
				            	String[] proxyMacInfo = macIpOverride.split("&"); 
				            	for (int i=0;i<proxyMacInfo.length;i++)
				            	{
				                  	String[] nameValue = proxyMacInfo[i].split("=");
				            		if (nameValue.length == 2 && nameValue[0].equals("mac"))
				            		{
				            			macToUse = nameValue[1];
				            		}
				            	}
							}
			        	    validity = validity + macToUse + "~" + obfuTS;
			        	    enddateNodeList = pass.getElementsByTagName("enddate");
			        	    if (enddateNodeList != null && enddateNodeList.getLength() > 0)
			        	    {
			        	    	enddate = getCharacterDataFromElement((Element) enddateNodeList.item(0));
			        	    } else {
			        	    	enddate = "";
			        	    }
			        	    // A pass without a corelimit element falls back to a limit of 1.
			        	    corelimitNodeList = pass.getElementsByTagName("corelimit");
			        	    if (corelimitNodeList != null && corelimitNodeList.getLength() > 0)
			        	    {
			        	    	corelimit = getCharacterDataFromElement((Element) corelimitNodeList.item(0));
			        	    } else {
			        	    	corelimit = "1";
			        	    }
			        	    // Grace seconds are stored by LicenseCheck and allow failed checks to
			        	    // continue until the last check time plus this value.
			        	    graceperiodNodeList = pass.getElementsByTagName("grace_period");
			        	    if (graceperiodNodeList != null && graceperiodNodeList.getLength() > 0)
			        	    {
			        	    	graceperiod = getCharacterDataFromElement((Element) graceperiodNodeList.item(0));
			        	    } else {
			        	    	graceperiod = "0";
			        	    }
							// If the next check would fall after the subscription end, checkagain
							// is shortened to the seconds left plus 10. For example, with the end
							// 100 seconds away and checkagain 3600, it becomes 110.
							if (! enddate.isEmpty()) {
								try {
									chkagnsec = Integer.parseInt(checkagain);
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
						            TimeZone tz1 = TimeZone.getTimeZone("UTC");
						            sdf.setTimeZone(tz1);
									Date enddt = sdf.parse(enddate);
									Calendar chkagncal = Calendar.getInstance();
									Date now = chkagncal.getTime();
									chkagncal.add(Calendar.SECOND, chkagnsec);
									chkagndt = chkagncal.getTime();
									if (chkagndt.after(enddt)) {
										// in case running to the expiration date to change checking frequency
				            	    	checkagain = "" + (( enddt.getTime() - now.getTime() ) / 1000 + 10);	// let a fraction more run before contact
									}
								} catch (NumberFormatException e1) {
									// can't change checkagain so let it go and see what happens
								} catch (ParseException e1) {
									// can't change checkagain so let it go and see what happens
								}
							}
		        	    
		    		    // A passing check applies the returned core limit at once. Message 909 is
		    		    // printed when the native helper is unavailable.
		    		    limitCores(corelimit);
		    		    if (limitcoresState == 4 && ! QUIET) System.err.println(Message(909));
		        }
		        else if (failed!=null && failed.getLength() > 0)
		        {
		        	    // Failure reasons are localized sub-messages of 902: code 10 carries the
		        	    // end date, codes 20 to 22 carry the core limit, and any other code
		        	    // carries this machine's MAC.
		        	    Element fail = (Element) failed.item(0);
					    code = fail.getAttribute("code");
						reasonNodeList = fail.getElementsByTagName("reason");
						if (reasonNodeList != null && reasonNodeList.getLength() > 0)
						{
							if (Integer.parseInt(code) == 10)
							{
				        	    enddateNodeList = fail.getElementsByTagName("enddate");
				        	    if (enddateNodeList != null && enddateNodeList.getLength() > 0)
				        	    {
				        	    	enddate = getCharacterDataFromElement((Element) enddateNodeList.item(0));
				        	    } else {
				        	    	enddate = "";
				        	    }
				        	    reason = Message(902, 10, enddate);
							} else if (Integer.parseInt(code)==20 || Integer.parseInt(code)==21 || Integer.parseInt(code)==22) {	
			        	        corelimitNodeList = fail.getElementsByTagName("corelimit");
			        	        if (corelimitNodeList != null && corelimitNodeList.getLength() > 0)
			        	        {
			        	        	corelimit = getCharacterDataFromElement((Element) corelimitNodeList.item(0));
			        	        } else {
			        	        	corelimit = "1";
			        	        }
				        	    reason = Message(902, Integer.parseInt(code), corelimit);
							} else {
				        	    reason = Message(902, Integer.parseInt(code), OurMAC);
							}
						}
						else
						{
			        	    reason = "Failed checking Elastic COBOL subscription. .";
						}
		        }
		        else if (errors!=null && errors.getLength() > 0) {
				        	// A service-side error element becomes code 999 with its text wrapped
				        	// in sub-message 902.11.
				        	Element error = (Element) errors.item(0);
		           	                code = "999";
		           	                reason = Message(902,11,error.getTextContent());
		        } else {
		           	                // A reply that parsed as something else, or failed to parse,
		           	                // gets code 9999.
		           	                code = "9999";
		    				reason = Message(903);
		        }
                        } catch (MalformedURLException e) {
        	                // Local failures all get 99999, so LicenseCheck always retries them on
        	                // the second endpoint.
        	                code = "99999";
    			reason = Message(904);
                } catch (IOException e) {
        	                // The detail is the localized message, or the plain message when that
        	                // is empty, plus the cause when present. It is shown in message 906
        	                // together with the endpoint.
        	                code = "99999";
        	                String detail = "";
        	                if (e.getLocalizedMessage() != null) {
      		       	        detail = e.getLocalizedMessage();
        	                }
        	                if (detail.isEmpty()) {
      		       	        detail = e.getMessage();
        	                }
        	                if (e.getCause() != null) {
      		       	        detail = detail + " [" + e.getCause().toString() + "]";
        	                }
    			reason = Message(906, check_service, detail);
                } catch (NoSuchAlgorithmException e) {
        	                // Failures to create or initialise the SSL context share message 907.
        	                code = "99999";
    			reason = Message(907);
                } catch (KeyManagementException e) {
        	                code = "99999";
    			reason = Message(907);
                } 
                // Every field is always present, though any of them may be empty.
                return code+";"+checkagain+";"+corelimit+";"+reason+";"+validity+";"+graceperiod+";"+enddate+";";
      }
      /**
       * Sixteen-symbol table indexed by a 4-bit value.
       */
      final static public char[] Obfuscate={'K','Q','7','Z','P','2','M','X','9','R','V','B','4','H','T','W'};
      /**
       * Turns each character into two table symbols, picked by bits 4 to 7 and bits 0 to 3 of that
       * character. Higher bits are ignored, and the output is twice the input length.
       */
      private static String obfuscate(String str)             
      {           
              String ret="";           
              for( int i=0; i<str.length(); ++i )           
              {                         
                      // For example, '5' (0x35) gives table entries 3 and then 5.
                      ret += Obfuscate[(str.charAt( i ) & 0xF0) >> 4];                         
                      ret += Obfuscate[ str.charAt( i ) & 0x0F ];          
              }           
              return ret;           
      }
        /**
         * XORs each character with the key, repeating the key as needed. Applying it twice with
         * the same key restores the input, so the same call both encodes and decodes stored
         * values. For example, "xyz" with key "ab" gives x^a, y^b, z^a.
         */
        private static String simpleCrypt(String str,String key) {
                StringBuffer sb = new StringBuffer(str);
                if (key.length()==0) key="";
                int lenStr = str.length();
                int lenKey = key.length();
                // j wraps to 0 whenever it reaches the key length, so the key repeats over the
                // input.
                for ( int i=0, j=0; i<lenStr; i++, j++ ){
                    if ( j >= lenKey ) j = 0;
                        sb.setCharAt( i, (char)( str.charAt( i ) ^ key.charAt( j ) ) );
                }
                return sb.toString();
         }

         /**
          * Depth-first search under dir for an entry named name; returns the canonical path of the
          * directory that holds it, or null. An empty dir resolves to the current working
          * directory. Subdirectories are visited in listFiles order, and the first match wins.
          */
         public static String findDirectoryOf(String name, String dir) {
             String directory;
             try {
                 directory = new File(dir).getCanonicalPath();
             } catch (IOException e) {
                 return null;
             }
             // Entries in the current directory are checked before the search descends, but each
             // subdirectory is searched fully before later siblings are checked.
             for (File aFileOrDir : new File(directory).listFiles()) {
                 if (aFileOrDir.getName().equals(name)) {
                     return directory;
                 }
                 if (aFileOrDir.isDirectory()) {
                     String found;
                     try {
                         found = findDirectoryOf(name, aFileOrDir.getCanonicalPath());
                     } catch (IOException e) {
                         found = null;
                     }
                     if (found != null) {
                         return found;
                     }
                 }
             }
             return null;
         }
         /**
          * Candidate license file paths from the latest OpenProperties call, in search order.
          */
         public static String[] searchPaths = null;
         /**
          * First path that OpenProperties actually opened. It is never cleared, and main prints it
          * for -l.
          */
         public static String licenseFileFound = null;

         /**
          * Opens and locks the first usable license file and loads it into properties. It returns
          * false on success and true when nothing could be opened. The search order is the
          * override property, or else the current directory, home, install directory and temp
          * directory. If no file exists it may extract a bundled copy from the jar, or copy a
          * classpath resource into home or temp. On success the file stays open and locked until
          * CloseProperties.
          */
         private static boolean OpenProperties(Properties properties) 
                {
                  String home = System.getProperty("user.home") + File.separator;
                  String work = "";
                  String tmp = "";
                  // Prefer the OpenShift repository directory when it is set
                  String openShift = System.getenv("OPENSHIFT_REPO_DIR");
                  // With OPENSHIFT_REPO_DIR set, the install directory is its deployments
                  // subdirectory.
                  if (openShift != null)
                  {
                          work = openShift + "deployments/";
                  } else {
      			    ProtectionDomain pd = HCILicensing.class.getProtectionDomain();
      			      if (pd != null) {
        			CodeSource cs = pd.getCodeSource();
          			if (cs != null) {
	  			    URL l = cs.getLocation();
	  			    if (l != null) {
	  			      // For WAR file, need to convert these lines to keep within WEB-INF/lib and falling back to WEB-INF
	                                    work = l.getPath();
	  			    // Removes the class path and known jar or WEB-INF suffixes from the
	  			    // code-source location to get the install directory.
	  			    work = work.replaceFirst("com/welbenex/ecc/HCILicensing.class","")
	  					    .replaceFirst("/lib/ecobol.jar","/")
	  					    .replaceFirst("/ecobol.jar","/")
	  					    .replaceFirst("/WEB-INF/classes/","/")
	  					    .replaceFirst("/WEB-INF/lib/","/");
	  			    }
      			    }
    			  }
                      // When no location is available, the working directory tree is searched for
                      // job_input_queue and that directory is used.
                      if (work.isEmpty()) {	// unable to get path to resources in class files, so search for the directory
  				work = findDirectoryOf("job_input_queue","");
                                if (work == null) {
  				  work = "";
                                } else {
				  work = work + "/";
                                }
                      }
                      try {          	  
                          work = URLDecoder.decode(work, "UTF-8");
                      } catch (UnsupportedEncodingException e1) {
                      }
                  }
                  // Without java.io.tmpdir a fixed temp directory is picked according to the path
                  // separator.
                  tmp = System.getProperty("java.io.tmpdir");
                  if (tmp == null) {
                          if (File.separatorChar == '/') tmp = "/tmp/"; else tmp = "C:\\temp\\";
                  } else {
                          tmp += File.separator;
                  }
                  // The heirloom.licensefile property restricts the search to that one file. It is
                  // listed twice so that the index 0 and 1 checks below still work; LicenseImport
                  // sets it briefly to open an import file.
                  final String override_licensefile=System.getProperty("heirloom.licensefile");
                  if (override_licensefile != null)
                  {
                          searchPaths = new String[] { override_licensefile,
                                                       override_licensefile };
                  } else {
                        /* 0 */ searchPaths = new String[] { HC_LIC_PROPERTIES1,
                                                  /* 1 */   HC_LIC_PROPERTIES2,
                                                  /* 2 */   home + HC_LIC_PROPERTIES1,
						  /* 3 */   home + HC_LIC_PROPERTIES2,
						  /* 4 */   work + HC_LIC_PROPERTIES1,
						  /* 5 */   work + HC_LIC_PROPERTIES2,
                                                  /* 6 */   tmp  + HC_LIC_PROPERTIES2 };
                  }
                  // When this holds and neither relative file in the working directory is usable,
                  // a bundled license file is extracted from the install jar.
                  boolean licInJar = (! work.contains("HCILicensing.jar")) && (work.endsWith(".jar") || work.endsWith("") || work.endsWith(""));
                  if (licInJar) {
                	File g = new File(searchPaths[0]);
                	File h = new File(searchPaths[1]);
                    if ((!g.exists() || !g.isFile() || !g.canRead() || !g.canWrite()) &&
                            (!h.exists() || !h.isFile() || !h.canRead() || !h.canWrite()))
                    {
                        try{
                                JarFile jf = new JarFile(work);
                                ZipEntry ze = jf.getEntry(HC_LIC_PROPERTIES1);
                                if (ze == null)
                                {
                                  ze = jf.getEntry(HC_LIC_PROPERTIES2);
                                }
                                if (ze != null) {
                                	// exists in jar but not installed, so extract from jar to h
                                    InputStream is = jf.getInputStream(ze);
                                    FileOutputStream fos = null;
                                    // Extraction targets the first of the two relative files that
                                    // can be newly created. searchPaths is then narrowed to a
                                    // single entry, and licInJar is cleared when neither can be
                                    // created.
                                    if (h.createNewFile()) {
                                        fos = new FileOutputStream(h);
                                        searchPaths = new String[] { home + File.separator + HC_LIC_PROPERTIES1 };
                                    } else if (g.createNewFile()) {
                                        fos = new FileOutputStream(g);
                                        searchPaths = new String[] { HC_LIC_PROPERTIES1 };
                                    } else {
                                    	licInJar = false;
                                    }
                                    if (fos != null) {
	                                    int b;
	                                    // The copy stops as soon as read returns 0 or less.
	                                    while((b = is.read())>0){
	                                        fos.write(b);
	                                    }
	                                    fos.close();
                                    }
                                    jf.close();
                                    is.close();
                                }
                        }catch(IOException i){
                                licInJar = false;
                        }catch(SecurityException s){
                                licInJar = false;
                        }
                    }
                  }
                  // Cleared first so that callers see null unless a file is opened below.
                  HC_LIC_PATH = null;
                  String paths = "";
                  for (String one : searchPaths) {
                    if (one != null) {
                        try {
                             paths += " " + one + "\n";
                             File f = new File(one);
                             // Only existing regular files that are both readable and writable
                             // qualify, since the same file is later rewritten in place.
                             if (! f.exists() || ! f.isFile() || ! f.canRead() || ! f.canWrite()) {
                                continue;
                             } else {
                            	 HC_LIC_PATH = one;
                            	 licenseFileFound = one;
				 // The file is opened read-write so the same channel serves the load now and the
				 // later truncate-and-store.
				 HC_LIC_RANDOMFILE = new RandomAccessFile(f,"rw");
				 FileChannel fc = HC_LIC_RANDOMFILE.getChannel();
				 // An exclusive lock over the whole file: another process waits here until
				 // CloseProperties releases it. Inside one JVM a second lock while this one is
				 // held throws OverlappingFileLockException, so every open must be closed first.
				 HC_LIC_LOCK = fc.lock(0, Long.MAX_VALUE, false);
				 HC_LIC_INPUTSTREAM = Channels.newInputStream(fc);
				 HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(fc);
                                 // Both streams share the channel position, so after loading it
                                 // sits at the end of the file. The save methods therefore
                                 // truncate to rewind it.
                                 properties.load(HC_LIC_INPUTSTREAM);
                                return false;
                              }
                        } catch (IOException i1) {
                            // Keep looking
                            HC_LIC_PATH = null;
                            HC_LIC_RANDOMFILE = null;
                            HC_LIC_LOCK        = null;
                            continue;
                        } catch (SecurityException s1) {
                            // Keep looking
                            HC_LIC_PATH = null;
                            HC_LIC_RANDOMFILE = null;
                            HC_LIC_LOCK        = null;
                            continue;
                        }
                     }
                  }
                  // Last resort: a license file bundled next to the class. It is loaded, then
                  // stored into a new home file, or a temp file when home is not writable.
                  InputStream is = HCILicensing.class.getResourceAsStream(HC_LIC_PROPERTIES1);
                  if (is == null) {
                    is = HCILicensing.class.getResourceAsStream(HC_LIC_PROPERTIES2);
                  }
                  if (is != null){
                    try {
                        properties.load(is);
                        is.close();
                        // Index 3 is the home path. Index 6, the temp path, is used only when the
                        // home directory cannot be written.
                        File newFile = new File(searchPaths[3]);
                        File dirFile = newFile.getParentFile();
                        if (dirFile.exists() && dirFile.isDirectory() && dirFile.canRead() && dirFile.canWrite())
                        {
                            newFile.createNewFile();
                        } else {
                            newFile = new File(searchPaths[6]);
                            dirFile = newFile.getParentFile();
                            if (dirFile.exists() && dirFile.isDirectory() && dirFile.canRead() && dirFile.canWrite()) {
                                newFile.createNewFile();
                            }
                        }
                        // The created file is opened and locked like one that was found, and the
                        // bundled contents are written into it.
                        if (newFile.exists() && newFile.isFile() && newFile.canRead() && newFile.canWrite()) {
                            HC_LIC_PATH = searchPaths[3];
			    HC_LIC_RANDOMFILE = new RandomAccessFile(newFile,"rw");
			    FileChannel fc = HC_LIC_RANDOMFILE.getChannel();
			    HC_LIC_LOCK = fc.lock(0, Long.MAX_VALUE, false);
			    HC_LIC_INPUTSTREAM = Channels.newInputStream(fc);
			    HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(fc);
                            properties.store(HC_LIC_OUTPUTSTREAM,DEFAULT_COMMENTS);
                            return false;
                        }
			// Resetting here means a failed copy never leaves the fields half set.
			HC_LIC_INPUTSTREAM = null;
			HC_LIC_OUTPUTSTREAM = null;
                        HC_LIC_PATH = null;
                        HC_LIC_RANDOMFILE = null;
                        HC_LIC_LOCK        = null;
                    } catch (IOException i2) {
                    } catch (SecurityException s1) {
                    }
                  }
                  // The Message call records text 514, with every path tried, in
                  // LastLicenseMessage; the return value is not used here.
                  Message(514, paths); // could not create license in property search path
                  return true;
                }

        /**
         * Creates the file if needed (null means the home file), opens it read-write and locks it
         * exclusively. It returns false on success. Existing contents are neither loaded nor
         * cleared; callers follow with FlushProperties or SaveProperties, which truncate before
         * writing.
         */
        private static boolean CreateProperties(String path) 
                {
                  if (path == null)
                  {
                    String home = System.getProperty("user.home");
                    path = home + File.separator + HC_LIC_PROPERTIES1;
                  }
                  File f = new File(path);
                  try {
                    // createNewFile does nothing when the file already exists, so an existing file
                    // is reused.
                    f.createNewFile();
                    HC_LIC_PATH = path;
                    HC_LIC_RANDOMFILE = new RandomAccessFile(f,"rw");
                    FileChannel fc = HC_LIC_RANDOMFILE.getChannel();
                    // The lock waits for any other process holding the file, as in OpenProperties.
                    HC_LIC_LOCK = fc.lock(0, Long.MAX_VALUE, false);
                    HC_LIC_INPUTSTREAM = Channels.newInputStream(fc);
                    HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(fc);
                    return false;
                  } catch (IOException i2) {
                        return true;
                  } catch (SecurityException s) {
                	        return true;
                  }
                }

                /**
                 * Rewrites the open file from properties, forces it to disk, then reloads it so
                 * the in-memory set matches exactly what was stored. It returns false on success
                 * and needs an open file from OpenProperties or CreateProperties.
                 */
                private static boolean FlushProperties(Properties properties)
                {
                  try {
                        // Must discard old contents because storing does not clean old out when shrinks,
                        // then reload what was written.
			    HC_LIC_RANDOMFILE.getChannel().truncate(0);
                        // After truncate(0) the channel position is also 0, so store writes from
                        // the start of the file.
                        properties.store(HC_LIC_OUTPUTSTREAM,DEFAULT_COMMENTS);
			    HC_LIC_OUTPUTSTREAM.flush();
			    HC_LIC_RANDOMFILE.getFD().sync();
				// Clearing before the reload drops any entry that did not survive storing.
				properties.clear();
                                // Rewinding is required because store left the shared position at
                                // the end of the file.
                                HC_LIC_RANDOMFILE.getChannel().position(0L);
                        properties.load(HC_LIC_INPUTSTREAM);
                        return false;
                  } catch (FileNotFoundException e) {
                 	        return true;
                  } catch (IOException e) {
                	        return true;
                  } catch (SecurityException e) {
                		return true;
                  }
                }

                /**
                 * Same rewrite as FlushProperties, but without reloading. It returns false on
                 * success and needs an open file.
                 */
                private static boolean SaveProperties(Properties properties)
                {
                  try {
                        // Must discard old contents because storing does not clean old out when shrinks
			    HC_LIC_RANDOMFILE.getChannel().truncate(0);
                        properties.store(HC_LIC_OUTPUTSTREAM,DEFAULT_COMMENTS);
			    HC_LIC_OUTPUTSTREAM.flush();
			    HC_LIC_RANDOMFILE.getFD().sync();
                        return false;
                  } catch (FileNotFoundException e) {
                 	        return true;
                  } catch (IOException e) {
                	        return true;
                  } catch (SecurityException e) {
                		return true;
                  }
                }

         /**
          * Releases the lock and closes the file. It returns false only when every step succeeded.
          * The finally block clears all shared fields even after a failure, so the next open
          * always starts fresh.
          */
         private static boolean CloseProperties()
         {
                 boolean rc = true;
                 try {
                         // The lock is released before the file closes. Closing the
                         // RandomAccessFile also closes its channel, which backs both streams.
                         if (HC_LIC_LOCK != null) HC_LIC_LOCK.release();
                         if (HC_LIC_RANDOMFILE != null) HC_LIC_RANDOMFILE.close();
                         if (HC_LIC_OUTPUTSTREAM != null) HC_LIC_OUTPUTSTREAM.close();
                         if (HC_LIC_INPUTSTREAM != null) HC_LIC_INPUTSTREAM.close();
                         rc = false;
                 } catch (IOException i2) {
                 } catch (SecurityException s) {
                 } finally {
                         HC_LIC_INPUTSTREAM  = null;
                         HC_LIC_OUTPUTSTREAM = null;
                         HC_LIC_LOCK         = null;
                         HC_LIC_RANDOMFILE   = null;
                         HC_LIC_PATH         = null;
                 }
                 return rc;
         }

         /**
          * Checksum: the sum of the low byte of every character of every value, stored as
          * "checksum" in encoded form. Keys are not summed, and offline_mode plus any key
          * containing request_cores or flexible_cores are left out, so those can be edited without
          * tripping tamper detection.
          */
         private static void ComputeCheckSum(Properties properties) 
                {
                  long checkSum = 0;
                  Enumeration<?> e = properties.propertyNames();
                  while (e.hasMoreElements()) {
                          String key = (String) e.nextElement();
                          // Keys are skipped by exact name or by substring; a product prefix on
                          // the name does not matter for the core keys.
                          if (key.equals("checksum") || key.equals("offline_mode") || key.contains("request_cores") || key.contains("flexible_cores")) continue; // not part of the checksum
                          String value = properties.getProperty(key);
                          if (value != null)
                          {
                            for (int i=0; i<value.length(); i++)
                            {
                              // The cast keeps only the low byte and is signed. For example,
                              // values "ab" and "1" sum to 97+98+49 = 244, and a character above
                              // 0x7F such as 0xE9 adds -23.
                              byte b = (byte) value.charAt(i);
                              checkSum += (long)b;
                            }
                          }
                  }
                  // The sum goes through String.format, so for example 244 is encoded as the
                  // characters "244".
                  properties.setProperty("checksum", obfuscate(String.format("%d",checkSum)));
                }

         /**
          * Recomputes the checksum in the same way as ComputeCheckSum. It returns true when the
          * result differs from the stored one, meaning tampered, and also when no checksum is
          * stored at all.
          */
         private static boolean ValidateCheckSum(Properties properties) 
                {
                  long checkSum = 0;
                  String currentCheckSum = null;
                  Enumeration<?> e = properties.propertyNames();
                  while (e.hasMoreElements()) {
                          String key = (String) e.nextElement();
                          if (key.equals("checksum"))
                          {
                                // Remembered for the comparison but, as in ComputeCheckSum, not
                                // added to the sum.
                                currentCheckSum = properties.getProperty(key); // not included in checksum
                                continue;
                          }
                          if (key.equals("offline_mode") || key.contains("request_cores") || key.contains("flexible_cores")) continue; // not part of the checksum
                          String value = properties.getProperty(key);
                          if (value != null)
                          {
                            for (int i=0; i<value.length(); i++)
                            {
                              byte b = (byte) value.charAt(i);
                              checkSum += (long)b;
                            }
                          }
                  }
                  String newCheckSum = obfuscate(String.format("%d",checkSum));
                  // A null stored value never equals the computed text, so a file without a
                  // checksum always counts as changed.
                  return !newCheckSum.equals(currentCheckSum);
                }
         /**
          * Removes one trailing "_t" and then validates the ID against HC_VALID_PRODUCT. For
          * example, "hcecblrts_t" becomes "hcecblrts"; null or an unknown name becomes "".
          */
         private static String fixUpProductIDs(String product_id)
         {
                if (product_id != null && product_id.endsWith("_t")) product_id = product_id.substring(0,product_id.length()-2);
                if (product_id == null || ! HC_VALID_PRODUCT.matcher(product_id).matches()) product_id = "";
                return product_id;
         }

         /*
          * Checks the license of the given product.
          * A negative count forces a check with the license service; otherwise the count
          * is queued locally until the next scheduled check.
          */

        public static synchronized String LicenseCheck(String product_id, Integer count)
        {
                // Returns "" on success, or the error or status text otherwise.
                String out = "";
                boolean require = false;
                String sGracePeriod = "";
                // A null count means 1. A negative count forces a service check using its absolute
                // value, as main does for -r.
                if (count == null) count = 1;
                if (count < 0)
                {
        		count = -count;
        		require = true;
                }
                // Stays 2 on every early return; only the success path near the end sets 1.
                licenseState = 2;
                Properties properties = null;
                {
                        // A 50 percent swap of the two static endpoints, which persists for later
                        // calls in the same JVM.
                        if (new Random().nextFloat() > 0.5) { String tmp = HC_LIC_CHECK_SERVICE1; HC_LIC_CHECK_SERVICE1 = HC_LIC_CHECK_SERVICE2; HC_LIC_CHECK_SERVICE2 = tmp; }
                        properties = new Properties();
                }
                // True means no license file could be opened.
                boolean notfound = OpenProperties(properties);
                // Bootstrap: with a subscriber and email given, for example by -s and -e, a new
                // file is written with those values, a zero count and a checksum. It returns
                // message 516 without contacting the service on this call.
                if (notfound && DEFAULT_SUBSCRIBER != null && DEFAULT_EMAIL != null) {
                	 if (product_id == null) return Message(101);
                	 product_id = fixUpProductIDs(product_id);
    			 if (HC_LIC_PROPERTIES1.charAt(0) != '/' && HC_LIC_PROPERTIES1.charAt(1) == ':') {
    				 HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
    			 } else {
    				 HC_LIC_PATH = HC_LIC_PROPERTIES1;
    			 }
                         properties.setProperty("subscription_id", DEFAULT_SUBSCRIBER);
                         properties.setProperty("email_address", DEFAULT_EMAIL);
				 if (DEFAULT_DOMAIN != null) properties.setProperty("license_domain", DEFAULT_DOMAIN);
				 if (DEFAULT_CHECK_SERVICE != null) properties.setProperty("check_service", DEFAULT_CHECK_SERVICE);
                         properties.setProperty("product_id", product_id);
                         // Counts are always stored XOR-encoded with the subscription ID as key,
                         // here the encoded "0".
                         properties.setProperty(product_id + ".count", simpleCrypt("0",DEFAULT_SUBSCRIBER));
                         ComputeCheckSum(properties);
                         // CreateProperties(null) creates the file in the home directory. A
                         // failure to create or write it returns message 102.
                         if (CreateProperties(null)) {
                            return Message(102, HC_LIC_PATH); // cannot create license file
                         } else if (FlushProperties(properties)) {
                        	 CloseProperties();
                            return Message(102, HC_LIC_PATH); // cannot write license file
                         }
                         String created = Message(516, HC_LIC_PATH); // fresh product created
                         CloseProperties();
                         return created;
                } else if (notfound) {
			// Without a file and without bootstrap credentials, message 103 names the home path
			// where a file is expected.
			HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
                	return Message(103, HC_LIC_PATH); // properties file not found
                }
                // The product falls back from the argument to the file's product_id and then to
                // DEFAULT_PRODUCT.
                if (product_id == null)
                {
                	product_id = properties.getProperty("product_id");
                	if (product_id == null) product_id = DEFAULT_PRODUCT;
                }
                // A file whose product_id is hcecblrtsdep upgrades a request for hcecblrts to that
                // product.
                if (product_id != null && product_id.compareTo("hcecblrts")==0) {
                	String dep_product_id = properties.getProperty("product_id");
                	if (dep_product_id != null && dep_product_id.compareTo("hcecblrtsdep")==0) {
                        product_id = dep_product_id;
                	}
                }
                if (product_id == null)
                {
                       CloseProperties();
                       return Message(101); // Valid product not specified
                }
                product_id = fixUpProductIDs(product_id);

                // IDs other than 36 characters, the GUID length, get the elasticcobol.technology
                // suffix. This makes the product key used for every per-product entry; for
                // example, suffix "abc" gives keys such as "hcecblrtsabc.count".
                String product = product_id;
	        if (product.length() != 36) {
	        	// If the ID is not a GUID, append the technology suffix from the properties file
	        	product = product + properties.getProperty("elasticcobol.technology", "");
	        }

                // On a checksum mismatch, a file with no checksum and no counts for this product
                // only loses check_again, which forces a service check. Otherwise message 105 is
                // printed and all per-product state is wiped. The checksum is then recomputed and
                // written back so the file is consistent again.
                if (ValidateCheckSum(properties)) {
                	if (properties.getProperty("checksum") == null && properties.getProperty(product + ".count") == null && properties.getProperty(product + ".uploaded_count") == null)
                	{
                		// nothing here that could be suspect, but clear to be safe
                		properties.remove(product + ".check_again");
                	} else {
                		if (! QUIET) System.out.println(Message(105)); // Properties file has been tampered
                        properties.remove(product + ".check_again");
                    	properties.remove(product + ".count");
                    	properties.remove(product + ".uploaded_count");
                	properties.remove(product + ".limit_cores");
                        properties.remove(product + ".validity");
                	}
                        // Report mode leaves without rewriting the changed file.
                        if (REPORT_ONLY) { CloseProperties(); return Message(515); }
                        ComputeCheckSum(properties);
                        if (FlushProperties(properties)) {
                           CloseProperties();
                           return Message(108,HC_LIC_PATH); // cannot write license file
                        }
                }
                // The subscriber comes from the static default, then subscription_id, then
                // elasticcobol.subscription_id. Whatever is found is cached in the static field
                // for later calls and GetSubId.
                String subid = null;
                if (DEFAULT_SUBSCRIBER != null) {
                	subid = DEFAULT_SUBSCRIBER;
                } else {
                	DEFAULT_SUBSCRIBER = properties.getProperty("subscription_id");
                	subid = DEFAULT_SUBSCRIBER;
                }
                if (subid == null) {
                	subid = DEFAULT_SUBSCRIBER = properties.getProperty("elasticcobol.subscription_id");
                	if (subid == null){
                        CloseProperties();
                        return Message(106); // Valid customer subsciption ID not specified
                	}
                }
                String email = null;
                if (DEFAULT_EMAIL != null) {
                	email = DEFAULT_EMAIL;
                } else {
                	DEFAULT_EMAIL = properties.getProperty("email_address");
                	email = DEFAULT_EMAIL;
                }
                if (email == null) {
                	email = DEFAULT_EMAIL = properties.getProperty("elasticcobol.email_address");
            		if (email == null){
                        CloseProperties();
                        return Message(107); // E-mail address not specified
            		}
                }
                // Unlike the subscriber and email, a missing domain is allowed and is simply not
                // sent.
                String domain = null;
                if (DEFAULT_DOMAIN != null){
                	domain = DEFAULT_DOMAIN;
                } else {
                	DEFAULT_DOMAIN = properties.getProperty("license_domain");
                	domain = DEFAULT_DOMAIN;
                }
                String checkService = null;
                if ( DEFAULT_CHECK_SERVICE != null) {
                	checkService = DEFAULT_CHECK_SERVICE;
                } else {
                	checkService = properties.getProperty("check_service");
                }
                // A configured service replaces only the first endpoint; the second stays as the
                // fallback.
                if (checkService != null)
                	HC_LIC_CHECK_SERVICE1 = checkService;

                CHECKED_PRODUCT = product; 
                // Most per-product values are XOR-encoded with the subscription ID and decoded
                // below. validity and enddate are stored as plain text.
                String checkagainat = properties.getProperty(product + ".check_again");
                String validcores = properties.getProperty(product + ".limit_cores");
                String production = properties.getProperty("production");
                String localcount = properties.getProperty(product + ".count");
                String validity = properties.getProperty(product + ".validity");
                String enddate = properties.getProperty(product + ".enddate");
                String proxyinfo = properties.getProperty("proxy");
                String cores_requested = properties.getProperty(product + ".request_cores");
                String flexible_cores = properties.getProperty(product + ".flexible_cores");
                String grace_period = properties.getProperty(product + ".grace_period");
                String offline = properties.getProperty("offline_mode");
                // Offline mode is on only when offline_mode is exactly "true".
                boolean bOffline=false;
                if (offline != null && offline.compareTo("true")==0) bOffline = true;

		if (flexible_cores == null) flexible_cores = "";


                // Two-digit month date has to be uppercase M
                Date now = new Date();
                // The same UTC second-precision format that check_again is written in.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                if (checkagainat != null) checkagainat = simpleCrypt(checkagainat,subid);
                if (grace_period != null) grace_period = simpleCrypt(grace_period,subid);
                if (validcores != null)
                {
                	// Only the first space-separated token of the decoded value is used as the
                	// limit.
                	validcores = simpleCrypt(validcores,subid).split(" ")[0];
                        CORES = validcores;
                }
    		// Proxy information written by LicenseExport carries the exporting machine's MAC.
    		// Using it as OurMAC lets validity entries made there match here; a "mac" pair with no
    		// value gives "unknown".
    		if (proxyinfo != null) {
    			proxyinfo = simpleCrypt(proxyinfo,subid);
            	String[] proxyMacInfo = proxyinfo.split("&"); 
            	for (int i=0;i<proxyMacInfo.length;i++)
            	{
                  	String[] nameValue = proxyMacInfo[i].split("=");
            		if (nameValue.length > 0 && nameValue[0].equals("mac"))
            		{
            			if (nameValue.length == 2) {
                			OurMAC = nameValue[1];
            			} else {
                			OurMAC = "unknown";
            			}
            		}
            	}
    		}
     		       	                
                Date checkagainatdate = null;
                if (checkagainat != null)
                {
                   try {
                        String [] checkagainatarray = null;
                        // check_again is "<UTC time>;<seconds>", and the second field must equal
                        // the parsed time in whole seconds. Any mismatch or parse error leaves the
                        // date null, which forces a service check.
                        checkagainatarray = checkagainat.split(";");
                        CHECK_AGAIN = checkagainatarray[0];
                        checkagainatdate = df.parse(checkagainatarray[0]);
                        if (Integer.parseInt(checkagainatarray[1]) != (checkagainatdate.getTime() / 1000)) checkagainatdate = null; // corrupted
                   } catch (Exception e1) {
                        checkagainatdate = null; // corrupted
                   }
                }

                // Stored grace seconds; a value that does not parse counts as no grace period.
                int nGracePeriod=0;
                if (grace_period != null)
                {
                	try {
                                nGracePeriod = Integer.parseInt(grace_period);
                   } catch (Exception e1) {
                        nGracePeriod = 0; // corrupted
                   }
                }
                // The grace deadline is the stored check time plus the grace seconds, kept for the
                // -l listing.
                if (nGracePeriod != 0)
                {
	                GRACE_PERIOD_DATE = Calendar.getInstance();
	                GRACE_PERIOD_DATE.setTime(checkagainatdate);
	                GRACE_PERIOD_DATE.add(Calendar.SECOND, nGracePeriod);
                }
                else
                {
	                GRACE_PERIOD_DATE = null;
                }

                // The decoded queued count. If it does not parse, QUEUED_COUNT keeps the value
                // from an earlier call in this JVM.
                if (localcount != null)
                {
                	localcount = simpleCrypt(localcount,subid);
                	try {
                	   QUEUED_COUNT = Integer.parseInt(localcount);
                	} catch (NumberFormatException e) {
                	}
                }
                //----------
                // Reporting
                //----------
                if (REPORT_ONLY) {
                      // In report mode a missing or corrupt check date is shown as now.
                      if (checkagainatdate == null) {
                         CHECK_AGAIN = df.format(now);
                      }
                      CloseProperties();
                      return Message(515); // environment only check without regard to grace period
                }

		// Without a forced check, a service call is still required when this machine has no
		// validity entry. For example, validity "AA-BB~T" on a machine with MAC "CC-DD" forces a
		// check, so a copied file is re-checked.
		if (! require) {
			// After copying an an unchecked file, still is good for checking period but only on the machine the file was created on
			getMacAndIP();
			boolean ourMACfound = false;
			if (validity != null && ! validity.equals("")) {
				for (String aValidity : validity.split(","))
				{
					// Entries are matched on their leading characters against the full MAC text.
					if (aValidity.substring(0,OurMAC.length()).equals(OurMAC)) {
						ourMACfound = true;
						break;
					}
				}
			} else {
				require = true;
			}
			if (! ourMACfound) {
				require = true;
			}
		}
                //----------
                // API-Check
                //----------
                if (checkagainatdate == null || now.compareTo(checkagainatdate) > 0 || require)
                {
                	//Determine the count
                    if (QUEUED_COUNT != null)
                        TOTAL_COUNT = QUEUED_COUNT + count;
                    else
                        TOTAL_COUNT = count;

                        // No check date or past it
                    String[] outs;
                	// Offline with a valid earlier check date, and no forced check: no request is
                	// sent. A fake failure with RC 9999 carrying message 406 leads into the
                	// grace-period evaluation below.
                	if (bOffline && checkagainatdate != null && ! require) 
                	{
                		out = "none;none;none;" + Message(406,checkagainatdate) + ";none";
                		outs = out.split(";");
                		RC = 9999;
                	} else {
               			    // Codes of 999 and above, such as network errors, malformed replies or
               			    // a bad validity echo, are retried once on the second endpoint.
               			    // Service failure codes below 999 are not retried.
               			    out = checkAndCount(product,subid,email,domain,HC_LIC_CHECK_SERVICE1,validity,TOTAL_COUNT,proxyinfo,cores_requested,flexible_cores);
                            outs = out.split(";");
                            try {
                            	RC = Integer.parseInt(outs[0]);
                            } catch (NumberFormatException e) {
                            	RC = 9999;
                            }
                            if (RC >= 999) {
                                out = checkAndCount(product,subid,email,domain,HC_LIC_CHECK_SERVICE2,validity,TOTAL_COUNT,proxyinfo,cores_requested,flexible_cores);
                                outs = out.split(";");
                                try {
                                	RC = Integer.parseInt(outs[0]);
                                } catch (NumberFormatException e) {
                                	RC = 9999;
                                }
                            }
                	}
                    // Success needs a code of 0 or 1 and a non-empty checkagain. Otherwise, with
                    // no stored check date or no grace period, outs[3], the reason text, is
                    // returned.
                    if (RC > 1 || outs[1].compareTo("")==0) {
                        if (checkagainatdate == null || nGracePeriod == 0) {
                            CloseProperties();
                            return outs[3]; // Error message
                        }
                        // Failed check, but may still be within the grace period after the last check date
                        Calendar licenseCheckTime = Calendar.getInstance();
                        // The grace window ends at the last scheduled check plus the grace
                        // seconds. At or after that point the failure is final.
                        licenseCheckTime.setTime(checkagainatdate);
                        licenseCheckTime.add(Calendar.SECOND, nGracePeriod);
                        if (now.compareTo(licenseCheckTime.getTime()) >= 0) {
                            CloseProperties();
                            return outs[3]; // Error message
                        }
                        Calendar nowCal = Calendar.getInstance();
                        // The remaining time is shown in the largest non-zero unit. For example,
                        // 90 minutes left gives 0 days and 1 hour, so "1 hour", while 30 seconds
                        // gives "30 second".
                        long diff = licenseCheckTime.getTime().getTime() - nowCal.getTime().getTime();
                        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                        long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
                        long mins = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
                        long timeLeft = 0;
                        String sTimeLeft = "";
                        if (days != 0) {
                            timeLeft = days;
                            sTimeLeft = " day";
                        } else if (hours != 0) {
                            timeLeft = hours;
                            sTimeLeft = " hour";
                        } else if (mins != 0) {
                            timeLeft = mins;
                            sTimeLeft = " minute";
                        } else {
                            timeLeft = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
                            sTimeLeft = " second";
                        }
                        if (timeLeft > 1) sTimeLeft = sTimeLeft + "";
                        // A non-empty sGracePeriod makes the notices below report the remaining
                        // grace time.
                        sGracePeriod = Long.toString(timeLeft) + sTimeLeft;
                    } else {
                        //Determine the future date ahead by checkagain=outs[1]
                        long t =  now.getTime();
                        try {
                       		// The next check is checkagain seconds from now, or 300 seconds when
                       		// the value does not parse.
                       		t += Long.parseLong(outs[1])*1000;
                        } catch (NumberFormatException e) {
                        	t += 300*1000; // default to 5 minutes
                        }
                        Date future = new Date(t);                    	
                        // String.split drops trailing empty fields. For example,
                        // "0;3600;4;ok;v;0;;" splits into 6 parts because the end date is empty,
                        // so only a 7-part result carries an end date.
                        if (outs.length==7){
                        	enddate = outs[6];
                        	properties.setProperty(product + ".enddate", enddate);
                        }else{
                        	enddate="";
                        }
                        // Grace seconds and check_again are stored encoded, so a hand edit breaks
                        // the decode as well as the checksum.
                        String graceperiod = simpleCrypt(outs[5],subid);
                        properties.setProperty(product + ".grace_period", graceperiod);
                        CHECK_AGAIN = df.format(future);
                        checkagainat = CHECK_AGAIN + ";" + String.format("", future.getTime() / 1000); // sec+future
                        checkagainat = simpleCrypt(checkagainat,subid);
                        validcores = simpleCrypt(outs[2] + "" + future.toString(),subid);
                        // A successful check stores the next check time and the core limit, and
                        // resets the queue, because TOTAL_COUNT has just been reported.
                        properties.setProperty(product + ".check_again", checkagainat);
                        properties.setProperty(product + ".limit_cores", validcores);
                        QUEUED_COUNT = 0;
                        //------------------------
                        // Local file only update
                        //------------------------
                        properties.setProperty(product + ".count", simpleCrypt("",subid));
                        localcount = String.format("",TOTAL_COUNT);
                        // uploaded_count records the total just reported. LicenseImport subtracts
                        // it so the same uses are not counted twice.
                        properties.setProperty(product + ".uploaded_count", simpleCrypt(localcount, subid));
                        // The validity list from the reply, with this machine's new token, is
                        // stored unencoded.
                        properties.setProperty(product + ".validity", outs[4]);
    				    if (domain != null) properties.setProperty("license_domain",domain);
                        if (production != null && production.contentEquals("yes")) properties.setProperty("production",production);
                        properties.setProperty("product_id",product_id);
                        // The checksum must be recomputed after every change, or the next call
                        // treats the file as tampered.
                        ComputeCheckSum(properties);
                        // The save methods return true on failure.
                        if (SaveProperties(properties)) {
                          CloseProperties();
                          return Message(108,HC_LIC_PATH); // cannot write license file
                        }
                    }
                } else {
                	//Determine the count
                	if (QUEUED_COUNT != null)
                        TOTAL_COUNT = QUEUED_COUNT + count;
                	else
                        TOTAL_COUNT = count;
                             // On-schedule -- within prescribed check date
                    localcount = simpleCrypt(String.format("",TOTAL_COUNT),subid);
                    // On schedule: this call's count is added to the queue and saved for the next
                    // service check.
                    properties.setProperty(product + ".count", localcount);
                    QUEUED_COUNT = TOTAL_COUNT;
                    ComputeCheckSum(properties);
                    if (SaveProperties(properties)) {
                      CloseProperties();
                      return Message(108,HC_LIC_PATH); // cannot write license file
                    }
                    if (validcores == null) validcores = "";
                    // The core limit comes from the stored value here, since no service call was
                    // made. An empty value makes limitCores mark the helper unusable.
                    limitCores(validcores);
	    	        if (limitcoresState == 4 && ! QUIET) System.err.println(Message(909));
                }
                // Reached only after a pass, a save within schedule, or a failed check still
                // inside the grace window.
                licenseState = 1;
                
                // For the non-commercial editor, a notice is built once per JVM into
                // LastLicenseMessage and its title instead of being printed.
                if (product.contentEquals(hcecbleditornc) && ! doneNCDialog) {
           	    	Date end = null;
           	    	SimpleDateFormat dfenddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           	        dfenddate.setTimeZone(tz);
           	        // An end date that does not parse counts as now, which gives 0 days and the
           	        // short-term text 403.
           	        try {
						end = dfenddate.parse(enddate);
					} catch (Exception e1) {
            		        end = new Date();
					}
            	    Date ncnow = new Date();
                    // Whole days left, truncated. For example, 45 days gives message 402, while 12
                    // days gives 403 with 12.
                    long diffTime = end.getTime() - ncnow.getTime();
                    long diffDays = diffTime / (1000 * 60 * 60 * 24);
                    doneNCDialog = true;
                    String bottomtxt;
                    if (diffDays < 30) {
        	    		bottomtxt = Message(403,diffDays);
                    } else {
        	    		bottomtxt = Message(402);
                    }
            		String grace = "";
            		if (sGracePeriod != "") {
            			if (bOffline) {
                    		grace = Message(405,sGracePeriod) + "\n";
            			} else {
                    		grace = Message(404,sGracePeriod) + "\n";
            			}
            		}
            		LastLicenseMessage = grace + Message(401) + bottomtxt;
            		LastLicenseMessageTitle = "Non Commercial License";
                } else {
            		if (! product.contentEquals("") && ! product.contentEquals("")) {
            	    	if (sGracePeriod != "") {
                            if (bOffline && ! QUIET) System.out.println(Message(405,sGracePeriod));
            	    	    else if (! QUIET) System.out.println(Message(404,sGracePeriod));
            	    	}
            		} else {
            			Date end = null;
            	    	SimpleDateFormat dfenddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            	        dfenddate.setTimeZone(tz);
            	        try {
	    						end = dfenddate.parse(enddate);
	    					} catch (Exception e1) {
		            		        end = new Date();
	    				}
	            	    Date ncnow = new Date();
	                    long diffTime = end.getTime() - ncnow.getTime();
	                    long diffDays = diffTime / (1000 * 60 * 60 * 24);
	                    String bottomtxt;
                        if (diffDays < 30) {
         	    		    bottomtxt = Message(403,diffDays);
                        } else {
         	    		    bottomtxt = Message(402);
                        }
	                    String grace = "";
	                    if (sGracePeriod != "") {
	                		if (bOffline) {
	                			grace = Message(405,sGracePeriod) + "\n";
	                		} else {
	                			grace = Message(404,sGracePeriod) + "\n";
	                		}
	                    }
            	        // The same notice as the editor case, printed to stderr instead of stored.
            	        if (! QUIET) System.err.println(grace + Message(401) + bottomtxt);
            		}
                }
                // The lock is released on the success path too, before the empty result is
                // returned.
                CloseProperties();
                return "";
        }

	/**
	 * Writes a copy of the current license file to exportFile with a proxy entry recording this
	 * machine's IP, MAC and system. The importing machine uses that entry to check the file came
	 * back to the same place. It returns "" on success or a message.
	 */
	public static String LicenseExport(String exportFile)
	{
		// This program allows a license to live on machine A and then be copied to machine B
		// Using the same process, can string together multiple files to merge counts
		if (exportFile.equalsIgnoreCase(HC_LIC_PROPERTIES1) || exportFile.equalsIgnoreCase(HC_LIC_PATH)) {
    			// Exporting onto the license file itself is refused; HC_LIC_PATH is normally null
    			// here, so in practice the comparison is against the base file name.
    			return Message(201); // Exported file needs to have a different name
		}
		// The target is created up front so that an unwritable location fails with message 202
		// before anything else is done.
		File f = new File(exportFile);
		if ( ! f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				return Message(202,exportFile); // Exported file could not be accessed
			}
		}
                Properties properties = new Properties();
                // Open failure returns true; the file must exist and pass the checksum before it
                // is exported.
                if (OpenProperties(properties))
                {
  		   CloseProperties();
                   return Message(203, HC_LIC_PROPERTIES1); // Unable to locate requested file
                }
                if (ValidateCheckSum(properties))
                {
  		   CloseProperties();
                   return Message(204); // Properties file has been tampered
                }
                // The subscription ID is the key for encoding the proxy entry, so exporting
                // without one is refused.
                String subid = properties.getProperty("subscription_id");
                if (subid == null) subid = properties.getProperty("elasticcobol.subscription_id");
                if (subid == null)
                {
  		   CloseProperties();
                   return Message(206);
                }
                String mac = getMacAndIP();
		// The proxy value is the full "&ip=...&mac=...&system=..." string, encoded with the
		// subscription ID.
		properties.setProperty("proxy", simpleCrypt(mac,subid));
		ComputeCheckSum(properties);
		// The source file is closed first because the shared fields hold only one open file.
		// CreateProperties then reuses them for the export target.
		CloseProperties();
                // SaveProperties truncates, so an existing export file is fully replaced.
                if (CreateProperties(exportFile) || SaveProperties(properties)) {
		   CloseProperties();
                   return Message(207,exportFile); // Exported file could not be written
                }
  		CloseProperties();
		return "";
	}

	/**
	 * Merges an exported license file into the local one. Counts are added with the imported
	 * uploaded count subtracted, proxy and uploaded_count entries are dropped, and any other entry
	 * is copied over. It refuses a file whose MAC differs from this machine's or whose checksum
	 * equals the local one.
	 */
	public static String LicenseImport(String product, String importFile)
	{
		// This program allows a license that lives on machine A to be set the same way on machine B,
		// or it in subsequent commands merges the counters into the final batch totals.
		if (importFile.equalsIgnoreCase(HC_LIC_PROPERTIES1) || importFile.equalsIgnoreCase(HC_LIC_PATH)) {
    			return Message(301); // Imported file needs to have a different name
		}
		// The import file must already exist; unlike LicenseExport nothing is created here.
		File f = new File(importFile);
		if ( ! f.exists()) {
    			return Message(302,importFile); // Imported file does not exist
		}
		Properties mergedProperties = new Properties();
		// With no local file, an empty one is created in home. The merge then starts from an empty
		// set, which skips the tamper check below.
		if (OpenProperties(mergedProperties)) {
			HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
			File lf = new File(HC_LIC_PATH);
			try {
				lf.createNewFile();
			} catch (IOException e1) {
				CloseProperties();
				return Message(303, HC_LIC_PATH); // Create file failed -- no access?
			}
		}
        if (! mergedProperties.isEmpty() && ValidateCheckSum(mergedProperties))
        {
		   CloseProperties();
		   return Message(105); // Properties file has been tampered
        }
		// The local path is saved because CloseProperties clears HC_LIC_PATH, and the merged
		// result is written back there at the end.
		String savePath = HC_LIC_PATH;
		CloseProperties();
		// Load imported, but do not process it, into a new set of properties that is purposely released immediately
		System.setProperty("heirloom.licensefile",importFile);
		// The override property makes OpenProperties open exactly the import file. It is cleared
		// at once so later searches are not affected.
		Properties importedProperties = new Properties();
		if (OpenProperties(importedProperties)) {
  		   CloseProperties();
  		   System.clearProperty("heirloom.licensefile");
		   return Message(306, importFile); // Import file could not be read -- no access?
		}
		System.clearProperty("heirloom.licensefile");

		// An imported file with a wrong checksum is rejected. One with no checksum is accepted,
		// with warning 305 when it has more than four keys.
		if (ValidateCheckSum(importedProperties))
		{
			if (importedProperties.getProperty("checksum") != null) {
  		   		CloseProperties();
  		   		return Message(304);
			} else {
				if (importedProperties.keySet().size() > 4) {
  		   			if (! QUIET) System.out.println(Message(305)); // File imported had no check signature
				}
			}
		}
		// The product is needed only to decide whether to go on; the merge loop itself runs over
		// every imported key.
		if (product == null)
		{
			product = importedProperties.getProperty("product_id");
		}
		if (product == null)
		{
			product = mergedProperties.getProperty("product_id");
		}
		if (product == null)
		{
  		   CloseProperties();
  		   return Message(307);
		}
		// Can get the subsription ID from either set of properties
		String subid = importedProperties.getProperty("subscription_id");
        // Either file may supply the subscription ID, which is the key for decoding and encoding
        // the counts.
        if (subid == null) subid = mergedProperties.getProperty("subscription_id");
        if (subid == null) subid = importedProperties.getProperty("elasticcobol.subscription_id");
        if (subid == null) subid = mergedProperties.getProperty("elasticcobol.subscription_id");
        if (subid == null)
		{
  		   CloseProperties();
  		   return Message(308);
		}
        // Each imported key is handled by its last dot-separated segment. Keys without a dot are
        // handled by their full name.
        for (Enumeration<?> efirst = importedProperties.propertyNames(); efirst.hasMoreElements();)
        {
                String key = (String)efirst.nextElement();
                String arr[] = key.split("\\.");
                // Counts are merged as local plus imported minus the imported uploaded count. For
                // example, 5 + 12 - 10 = 7, stored encoded under the same key.
                if (arr[arr.length-1].equals("count"))
                {
                	String cnt1S = mergedProperties.getProperty(key);
                	Integer cnt1I = 0;
                	if (cnt1S != null) {
                		try {
                        	cnt1S = simpleCrypt(cnt1S, subid);
                			cnt1I = Integer.parseInt(cnt1S);
                		} catch (NumberFormatException e) {
                			// let default to zero
                		}
                    }
                	String cnt2S = importedProperties.getProperty(key);
                	Integer cnt2I = 0;
                	if (cnt2S != null) {
                		try {
                        	cnt2S = simpleCrypt(cnt2S, subid);
                			cnt2I = Integer.parseInt(cnt2S);
                		} catch (NumberFormatException e) {
                			// let default to zero
                		}
                    }
                	// The uploaded count is looked up under the key's first segment. For "p.count"
                	// that is "p.uploaded_count".
                	String adjS = importedProperties.getProperty(arr[0] + ".uploaded_count");
                	Integer adjI = 0;
                	if (adjS != null) {
                		try {
                        	adjS = simpleCrypt(adjS, subid);
                			adjI = Integer.parseInt(adjS);
                		} catch (NumberFormatException e) {
                			// let default to zero
                		}
                    }
                	String total = String.format("%d",cnt1I + cnt2I - adjI);
                	total = simpleCrypt(total, subid);
                	mergedProperties.setProperty(key, total);
                } else if (arr[arr.length-1].equals("uploaded_count")) {
                	// All uploaded has to be eliminated, it is a count that is used to subtraact and adjust only - default to 0 if not found
                	mergedProperties.remove(key);
                } else if (arr[arr.length-1].equals("proxy")) {
                	// Both proxy strings have the getMacAndIP layout, so their pairs line up by
                	// index. A differing mac value returns message 309.
                	String proxyinfo = simpleCrypt(importedProperties.getProperty(key),subid);
                	String[] importMacInfo = proxyinfo.split("&"); 
	            	// getMacAndIP may return a MAC set earlier from a local proxy entry rather
	            	// than a scanned one.
	            	String[] thisMacInfo = getMacAndIP().split("&");
        			for (int i=0;i<thisMacInfo.length;i++)
        			{
        				String[] THInameValue = thisMacInfo[i].split("=");
        				String[] IMInameValue = importMacInfo[i].split("=");
        				if (THInameValue.length == 2 && IMInameValue.length == 2 && THInameValue[0].equals("mac") && ! THInameValue[1].equals(IMInameValue[1]))
        				{
        					// On different machines will discover that the proxy values in import file and this file do not match up accordingly
        					CloseProperties();
        					return Message(309);
        				}
        			}
		            // Proxy is not imported -- this machine is then used as the proxy
        			mergedProperties.remove(key);
                } else if (key.equals("checksum")) {
                	String cs1 = importedProperties.getProperty(key);
                	String cs2 = mergedProperties.getProperty(key);
                	// An identical checksum means the same file content is being imported back,
                	// which is refused with message 310. Otherwise the old checksum is dropped and
                	// recomputed after the merge.
                	if (cs1.equals(cs2)) {	// same checksum signals this file is imported into the same system
      		   		   CloseProperties();
      		   		   return Message(310);
                	} else {
                    	mergedProperties.remove(key);	// recalculated once merged
                	}
                } else {
                	// Any other imported entry overwrites the local value.
                	mergedProperties.setProperty(key, importedProperties.getProperty(key));
                }
        }
        // The checksum is recomputed last so it covers every merged value.
        ComputeCheckSum(mergedProperties);
        CloseProperties();
        // The merged set is written to the saved local path; the import file stays untouched.
        if (CreateProperties(savePath) || SaveProperties(mergedProperties))
        {
            String msg = Message(311,HC_LIC_PATH); // Output was modified -- cannot write file
            CloseProperties();
            return msg;
		}
		CloseProperties();
		return "";
	}

	/**
	 * 0 means not checked yet, 1 means the last check passed, and 2 means it was started or
	 * failed.
	 */
	public static int LastLicenseCheck()
	{
		return licenseState;
	}
	
	/**
	 * Text of the most recent message that Message recorded, or "License OK" after limitCores.
	 */
	public static String LastLicenseMessage()
	{
		return LastLicenseMessage;
	}
	
	public static String LastLicenseMessageTitle()
	{
		return LastLicenseMessageTitle;
	}
	
	/**
	 * These getters return the static defaults, which stay null until main or a LicenseCheck call
	 * fills them.
	 */
	public static String GetSubId()
	{
		return DEFAULT_SUBSCRIBER;
	}
	
	public static String GetEMail()
	{
		return DEFAULT_EMAIL;
	}

	public static String GetDomain()
	{
		return DEFAULT_DOMAIN;
	}

	public static String GetProduct()
	{
		return DEFAULT_PRODUCT;
	}

        /**
         * Loaded lazily from a locale resource bundle on the first Message call. It stays null
         * when loading fails, so later calls retry.
         */
        public static Properties Messages = null;
	/**
	 * Formats message ID with msgparm and no reason code.
	 */
	public static String Message(Integer ID, Object...msgparm)
	{
		return Message(ID,null,msgparm);
	}

	/**
	 * Looks up the template for the decimal ID and fills it with String.format. When mcode is set,
	 * the "ID.mcode" sub-template is formatted with msgparm and inserted into the main template,
	 * and a footer is added. Most results are also stored in LastLicenseMessage.
	 */
	public static String Message(Integer ID, Integer mcode, Object...msgparm)
	{
			InputStream fis = null;
			if (ID == null) return "";
                	if (Messages == null)
                	{
                		Locale locale = Locale.getDefault();
                		String lang_COUNTRY = locale.getLanguage() + "_" + locale.getCountry();

                		Messages = new Properties();
    		        	try {
        		        	// The lookup tries HCILicensing_<language>_<COUNTRY>.properties next
        		        	// to the class, then falls back to the en_US bundle.
        		        	fis = HCILicensing.class.getResourceAsStream("HCILicensing_" + lang_COUNTRY + ".properties");
        		        	if (fis == null) fis = HCILicensing.class.getResourceAsStream("HCILicensing_en_US.properties");
        		        } catch (java.lang.IndexOutOfBoundsException f) {
        		        	fis = null;
    		        	} catch (Exception e) {
        		        	fis = null;
    		        	}
        		        if (fis == null) {
        		        	// All else failed, so come up with cryptic message on the fly
        		        	String msg = String.format("HCI901E License error HCI%03d",ID);
        		        	// Without any bundle, a few IDs get built-in English text; every other
        		        	// ID gets only the generic code.
        		        	switch (ID) {
             				    case 101: msg += " License Error -- Product code not specified"; break;
             				    case 102: msg += " License Error -- Unable to locate the licensing properties file containing your subscription information and cannot create a new one"; break;
             				    case 103: msg += " License Error -- Unable to locate the licensing properties file containing your subscription information and cannot create a new one"; break;
             				    case 105: msg += " License Error -- License properties file has been tampered"; break;
             				    case 106: msg += " License Error -- Customer subscription ID not specified"; break;
             				    case 107: msg += " License Error -- E-mail address not specified"; break;
                                 case 108: msg += " License Error -- Unable to write license properties file"; break;
             				    case 109: msg += " License Error -- Corrupted transaction count within license properties file"; break;
        		        	}
        		        	// Left null so that the next call tries to load the bundle again.
        		        	Messages = null; // Clear out messages variable because did not load
        		        	return LastLicenseMessage = msg; // Cache this in local variable
        		        }
    		        	try {
    		        		Messages.load(fis);
    		        		fis.close();
    		        	} catch (IOException e1) {
        		        	Messages = null; // Clear out messages variable because did not load
    		        		return LastLicenseMessage = String.format("HCI901E License error HCI%03d",ID);
    		        	}
                }
                // Message keys are plain decimal IDs such as "502", or "ID.mcode" such as
                // "902.10".
                String code = String.format("%d",ID);
                String message = Messages.getProperty(code);
                // An ID missing from the bundle gives the generic "HCI901E License error HCInnn"
                // text.
                if (message == null)
                {
                	 return LastLicenseMessage = String.format("HCI901E License error HCI%03d",ID);
                }
                if (mcode == null) {
                    // Templates that contain "I " are returned without being stored in
                    // LastLicenseMessage.
                    if (message.indexOf("I ") != -1)
                   	return String.format(message,msgparm);
                	return LastLicenseMessage = String.format(message,msgparm);
                } else {
                 	// Can apply parameters to sub-message and then look for reason codes and append to same message
                 	String msgcode = String.format("%d.%d",ID,mcode);
                 	String retmessage =  Messages.getProperty(msgcode);
                 	// A missing sub-template falls back to the main template with a note naming
                 	// the missing key.
                 	if (retmessage == null) {
                 		// Either unsupported reason code or cannot find it
        	                return LastLicenseMessage = String.format(message,mcode, "Unable to load localized error message " + msgcode + "\nParameters are:" + msgparm);
                 	}
                 	// The footer template is filled with the reason code alone.
                 	String finalstring = String.format(retmessage,msgparm);
                 	String footmessage =  Messages.getProperty("footer");
                 	String footer = String.format(footmessage,mcode);
                	return LastLicenseMessage = String.format(message, mcode, finalstring) + "\n" + footer;
                }
	}

	/**
	 * Command-line entry. Options that take a value set a flag so that the next argument is read
	 * as that value. Any unrecognised argument prints usage messages 0 to 31 and exits, with
	 * status 0 for -h and 999 otherwise. It then runs a license check, export or import,
	 * optionally lists the state, and exits with RC.
	 */
	public static void main(String[] args) {
		boolean lookForF  = false;
		boolean lookForU  = false;
		boolean lookForS  = false;
		boolean lookForE  = false;
		boolean lookForP  = false;
		boolean lookForC  = false;
		boolean lookForD  = false;
		boolean lookForX  = false;
		boolean lookForI  = false;
		// local variables
		String importFile = null;
		String exportFile = null;
		String reason = null;
		boolean quiet = QUIET;
		boolean require = false;
		boolean list = false;
		boolean skip = false;
		Integer count = 1;

		// "-h" is not listed, so it reaches the usage branch; only there does it produce exit
		// status 0.
		for (String str:args) {
			if (str.equals("-f")) {
				lookForF = true;
			} else if (lookForF) {
				lookForF = false;
				HC_LIC_PROPERTIES1 = str;
			} else if (str.equals("-c")) {
				lookForC = true;
			} else if (lookForC) {
				lookForC = false;
				try {
					// A negative or non-numeric -c value becomes 1; negative counts are kept for
					// the internal forced-check signal.
					count = Integer.parseInt(str);
					if (count < 0) count = 1;
				} catch (NumberFormatException e) {
					count = 1;
				}
			} else if (str.equals("-u")) {
				lookForU = true;
			} else if (lookForU) {
				lookForU = false;
				// -u points both endpoints and the check_service default at the same URL, so the
				// retry goes to the same service.
				HC_LIC_CHECK_SERVICE2 = HC_LIC_CHECK_SERVICE1 = DEFAULT_CHECK_SERVICE = str;
			} else if (str.equals("-s")) {
				lookForS = true;
			} else if (lookForS) {
				lookForS = false;
				DEFAULT_SUBSCRIBER = str;
			} else if (str.equals("-e")) {
				lookForE = true;
			} else if (lookForE) {
				lookForE = false;
				DEFAULT_EMAIL = str;
			} else if (str.equals("-d")) {
				lookForD = true;
			} else if (lookForD) {
				lookForD = false;
				DEFAULT_DOMAIN = str;
			} else if (str.equals("-p")) {
				lookForP = true;
			} else if (lookForP) {
				lookForP = false;
				DEFAULT_PRODUCT = str;
			} else if (str.equals("-q")) {
				quiet = true;
			} else if (str.equals("-x")) {
				lookForX = true;
			} else if (lookForX) {
				lookForX = false;
				exportFile = str;
			} else if (str.equals("-i")) {
				lookForI = true;
			} else if (lookForI) {
				lookForI = false;
				importFile = str;
			} else if (str.equals("-l")) {
  			    list = true;
  			} else if (str.equals("-r")) {
  				require = true;
			} else {
				// Display all usage messages and exit
				for (int i=0;i<32;i++)
				{
					if (i == 11) {
						if (! QUIET) System.out.println(Message(i,HC_LIC_PROPERTIES1));
					} else if (i == 13) {
						if (! QUIET) System.out.println(Message(i,HC_LIC_CHECK_SERVICE1));
					} else {
						if (! QUIET) System.out.println(Message(i));
					}
				}
				if (str.equals("-h"))
                    System.exit(0);
				else
                    System.exit(999);
			}
		}

		// The header comment written into saved license files comes from message 701.
		DEFAULT_COMMENTS = Message(701);
		// -r with count 0 prints message 601 and skips the check with exit status 999. Otherwise
		// the count is negated so LicenseCheck forces a service call.
		if (require) {
			if (count == 0) {
	            if (! QUIET) System.out.println(Message(601));
	            skip = true;
	            require = false;
				RC = 999;
			} else {
				count = -count;	// a negative count forces a check with the license service
			}
		}
		// Export and import replace the license check for this run, even when -r was given.
		if (exportFile != null || importFile != null) {
			skip = true;
			require = false;
		}

		if (list) {
			if (! QUIET) System.out.println(Message(  1));
			if (! QUIET) System.out.println(Message(  2));
			if (! QUIET) System.out.println(Message(  3));
            // only set report only flag if showing or setting count of 1 -- don't want this to intercept any default usage
            if (! require && count == 1) 
                REPORT_ONLY = true;
		}
		// The license check runs unless it was skipped for export, import or a zero count.
		if (! skip || require) {
			// True from a negative was input, false if a positive number (default 1)
			// If REPORT_ONLY then require will be false
			reason = LicenseCheck(DEFAULT_PRODUCT,count); // reason is blank unless error
			// An empty reason means success; RC 1 adds notice 517.
			if (reason.isEmpty())
			{
				if (! quiet) System.out.println(Message(501));
				if (RC == 1)
				{
					if (! quiet) System.out.println(Message(517));
				}			
			} else {
				if (! quiet) System.out.println(Message(502, reason));
			}
		}
		// Export and import set RC to 0 on success and 100 on failure, overriding any earlier
		// check result.
		if (exportFile != null) {
			reason = LicenseExport(exportFile);
			if (reason.isEmpty()) {
				if (! quiet) System.out.println(Message(503));
								RC = 0;
			} else {
				if (! quiet) System.out.println(Message(504, reason));
								RC = 100;
			}
		}
		if (importFile != null) {
			reason = LicenseImport(DEFAULT_PRODUCT,importFile);
			if (reason.isEmpty()) {
				if (! quiet) System.out.println(Message(505));
								RC = 0;
			} else {
				if (! quiet) System.out.println(Message(506, reason));
								RC = 100;
			}
		}
		// These values come from the static fields set during the check in this run.
		if (list) {
			if (licenseFileFound != null && ! QUIET) System.out.println(Message(507, licenseFileFound));
			if (CHECKED_PRODUCT != null && ! QUIET) System.out.println(Message(508, CHECKED_PRODUCT));
			if (CORES != null && ! QUIET) System.out.println(Message(5081, CORES));
			if (CHECK_AGAIN != null) {
				long difference=0;
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date checkagainatdate; 
				try {
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					checkagainatdate = df.parse(CHECK_AGAIN);
		        	Date now = new Date();
					// Only the sign of the difference is used: a future time prints message 509, a
					// past or current one 512.
					difference=(checkagainatdate.getTime()-now.getTime())/1000;
					if(difference>0)
					{
						if (! QUIET) System.out.println(Message(509, CHECK_AGAIN.replace('T',' ')));
					} else {
                        difference = -difference;
						if (! QUIET) System.out.println(Message(512, CHECK_AGAIN.replace('T',' ')));
					}
				} catch (ParseException e) {
				}
			}
			if (QUEUED_COUNT != null && ! QUIET) System.out.println(Message(511,QUEUED_COUNT));
			// The grace deadline is printed in UTC.
			if (GRACE_PERIOD_DATE != null) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date(GRACE_PERIOD_DATE.getTimeInMillis());
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
				if (! QUIET) System.out.println(Message(5101,df.format(date.getTime())));
			}
		}	

		// The exit status is RC: 0 by default, the numeric service result after a check, 9999
		// offline or unparsable, 999 for a zero forced count, or 0 and 100 after export or import.
		System.exit(RC);
    }
}
