/*
 * Checks the product license before the library runs, either through a runtime key string or
 * through a license file found next to the library jar, in the user's home folder or on the
 * classpath. checkRuntimeKey tries the runtime key first and falls back to checkMachineKey when it
 * fails. checkMachineKey calls checkLicenseSingle, which calls readLicenseFile, which parses one
 * section of the file and checks signature, version, build date and expiry through the inherited
 * LIC_ routines. Failures are returned as numeric codes until checkMachineKey or verifyRuntimeKey
 * turns them into a RuntimeException whose message carries the code as a letter and the node id.
 */
package VelreZa;

import inedifact.DefaultEdifactreaderEventListener;
import inedifact.DefaultEdifacttranslatorEventListener;
import inedifact.DefaultEdifactwriterEventListener;
import inedifact.EDIElement;
import inedifact.EDIElementList;
import inedifact.InEDIFACTV16LicenseInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

public class LicenseChecker extends RuntimeLicenseBase {
    /**
     * Version letter and build number that license and runtime keys are checked against; the build
     * number also appears in the build-mismatch messages.
     */
    public static final char PROD_VER_MAJ = 'B';
    public static final int PROD_VER_INT = 7127;

    /**
     * Caches the license file path found by findLicensePath across calls; it is reset to null
     * whenever a lookup fails.
     */
    private static String licensePath = null;

    private EDIElement element = null;
    private EDIElementList elementList = null;
    private DefaultEdifactreaderEventListener readerListener = null;
    private DefaultEdifacttranslatorEventListener translatorListener = null;
    private DefaultEdifactwriterEventListener writerListener = null;
    
    /**
     * Writes 16 key bytes into the caller's array, so the array must hold at least 16; with t
     * nonzero the bytes are then passed through transformKey before use.
     */
    static void fillKeyA(byte[] key, int t)
    {
        int i = 0;
        // key bytes: placeholder values
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        if (t != 0) transformKey((byte[]) key, (byte)74, (byte)86);
    }
    static void fillKeyA(byte[] key) { fillKeyA(key, 1); }
    /**
     * Same pattern as fillKeyA but fills the key used to verify and to make runtime keys.
     */
    static void fillKeyB(byte[] key, int t)
    {
        int i = 0;
        // key bytes: placeholder values
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        key[i++] = 0;
        if (t != 0) transformKey((byte[]) key, (byte)74, (byte)86);
    }
    static void fillKeyB(byte[] key) { fillKeyB(key, 1); }

    public static void checkRuntimeKey(int options, Class beanClass, String key)
    {
        // Appends a NUL char before converting, so the byte form the other overload receives ends
        // with a zero terminator.
        checkRuntimeKey(options, beanClass, key == null ? null : getBytes(key + (char)0));
    }

    public static void checkRuntimeKey(int options, Class beanClass, byte[] key)
    {
        // A nonzero verification result is not fatal by itself; the machine license check decides,
        // and it throws when that also fails.
        if (verifyRuntimeKey(options, beanClass, key) != 0) {
            // Any checked exception from the machine check is rewrapped so callers only see a
            // RuntimeException carrying the same message.
            try{checkMachineKey(options, beanClass, new int[1]);}
            catch(Exception ex) {throw new RuntimeException(ex.getMessage());}
        }
    }
    static int verifyRuntimeKey(int options, Class beanClass, String key)
    {
        return verifyRuntimeKey(options, beanClass, key == null ? null : getBytes(key + (char)0));
    }

    static int verifyRuntimeKey(int options, Class beanClass, byte[] key)
    {
        // A missing key yields code 18 instead of an exception, so checkRuntimeKey then tries the
        // machine license.
        if (key == null) return 18;

        byte pk[] = new byte[17];
        fillKeyB(pk);

        int rtResult = LIC_VERIFY_RTKEY(key, pk, options);
        if (rtResult == 0) rtResult = LIC_CHECK_RTKEY_VERSION(key, PROD_VER_MAJ);
        if (rtResult == 0) {
            // Unlike the other checks, a build-date mismatch throws here instead of returning its
            // code.
            rtResult = LIC_CHECK_RTKEY_BLDDATE(key, (short)PROD_VER_INT);
            if (rtResult != 0) {
                int licBuildNum = LIC_DATE_TO_BUILD_NUM(key);
                // Maps the numeric code to a letter by adding it to 'A'; for example code 8
                // becomes 'I'.
                char cmaj = (char)((rtResult) + (int)'A');
                String node_id = LIC_GETNODEID();

                String infoStr = "EDIFACT Integrator 2016";
                if (beanClass != null) infoStr += " (" + beanClass.getName() + " bean)";
                String msg = infoStr + ". The specified runtime license is only valid for use with EDIFACT Integrator 2016 builds " + licBuildNum + " and earlier. To use the current build (" + PROD_VER_INT + "), please generate a new runtime license from a valid license key. For more information, please visit www.vendor.example or email support@vendor.example [code: " + cmaj + " nodeid: " + node_id + "].";
                throw new RuntimeException(msg);
            }
        }
        return rtResult;
    }


    /**
     * Fallback source: reads the license file as a classpath resource through the installer
     * class's loader, and returns null when that loader is the bootstrap loader (null) or the
     * resource is absent.
     */
    private static Reader openLicenseReader() {
        InEDIFACTV16LicenseInstaller myInstaller = new InEDIFACTV16LicenseInstaller();
        ClassLoader myLoader = myInstaller.getClass().getClassLoader();
        if(myLoader == null) {
            return null;
        }
        InputStream myStream = myLoader.getResourceAsStream("inedifact.lic");
        if(myStream == null) {
            return null;
        }
        return new InputStreamReader(myStream);
    }

    private static String findLicensePath()
    {
        // Reuses the cached path only while the file still exists; otherwise the search runs
        // again.
        if (licensePath != null && new File(licensePath).exists()) return licensePath;

        InEDIFACTV16LicenseInstaller installer = new InEDIFACTV16LicenseInstaller();
        Class licClass = installer.getClass();
        // Builds the class's own resource name so its URL reveals where the library was loaded
        // from.
        String resourceName = "/" + licClass.getName().replace('.', '/') + ".class";
        URL resourcePath = licClass.getResource(resourceName);
        if (resourcePath == null) {
            licensePath = null;
            return null;
        }

        String path = resourcePath.getFile();
        // Trims the resource URL to its directory, for example a jar URL
        // "file:/opt/lib/<jar>!/pkg/C.class": i1=5 skips "file:", i2 starts at '!', moves to the
        // jar name, then to the slash before it, giving "/opt/lib".
        int i1 = 0;
        if (path.startsWith("file:")) i1 = 5;
        int i2 = path.indexOf("!");
        if (i2 < 0) i2 = path.length();
        i2 = path.lastIndexOf("inedifact.jar", i2);
        if (i2 < 0) i2 = path.lastIndexOf("deploy.jar", path.length());
        if (i2 < 0) i2 = path.lastIndexOf(resourceName, path.length());
        if (i2 < 0) i2 = path.length();
        i2 = path.lastIndexOf("/", i2);
        if (i2 < 0) {
            licensePath = null;
            return null;
        }
        // If neither jar name nor the resource name is found, the cut falls at the last slash of
        // the whole path.
        path = path.substring(i1, i2);
        path += "/inedifact.lic";

        File testFile = new File(URLDecoder.decode(path)); // use the decoder to turn %20 into spaces
        if (testFile.exists()) return licensePath = testFile.getAbsolutePath();

        // Second location: a fixed subfolder of the user's home directory, with a separator added
        // when user.home lacks a trailing one.
        String tmp = System.getProperty("user.home");
        if (tmp != null) {
            if (!tmp.endsWith(File.separator)) tmp += File.separator;
            tmp += ".nsoftware" + File.separator + "inedifact.lic";
            
            testFile = new File(URLDecoder.decode(tmp)); // use the decoder to turn %20 into spaces
            if (testFile.exists()) return licensePath = testFile.getAbsolutePath();
        }

        licensePath = null;
        return null;
    }

    /**
     * Strips any chars in badChars from both ends, e.g. "\"abc\"" with badChars "\"" gives "abc";
     * returns s unchanged when nothing is stripped, and "" when every char is stripped.
     */
    private static String trimChars(String s, String badChars) {
        int len = s.length();
        int st = 0;
        char[] val = s.toCharArray();

        while ((st < len) && (badChars.indexOf(val[st]) > -1)) st++;
        while ((st < len) && (badChars.indexOf(val[len - 1]) > -1)) len--;
        return (st > 0 || len < s.length()) ? s.substring(st, len) : s;
    }

    /**
     * The licensePath parameter is the section name to match, not the file path held in the static
     * field of the same name. Fills id[0], cachedLicenseInfo[0] and possibly prod[0] for the
     * caller and returns 0 on success or a nonzero code.
     */
    private static int readLicenseFile(String licensePath, byte[] key, int options, String[] id, byte[][] cachedLicenseInfo, String[] prod)
    throws IOException
    {
        String lpath;
        Reader r;
        Hashtable h = null;
        byte[] sysID = new byte[20];
        String line, globalsection, s, key_g, key_l;
        char lq;

        sysID[0] = '*'; sysID[1] = 0;
        int ret = 0;

        lpath = null;
        lpath = findLicensePath();

        // Prefers the file on disk and only then the classpath resource; code 6 means neither
        // could be opened.
        if (lpath == null) r = openLicenseReader();
        else r = new FileReader(lpath);
        if (r == null) {
            return 6;
        }

        h = new Hashtable();
        BufferedReader bf = new BufferedReader(r);
        try {
            lq = '"';
            globalsection = "[HKEY_LOCAL_MACHINE\\";
            while ((line = bf.readLine()) != null) {
                // Only lines starting a section under the fixed prefix are considered; other lines
                // between sections are skipped.
                if (!line.startsWith(globalsection)) continue;
                key_g = globalsection + licensePath + "]";
                boolean isMatch = line.equals(key_g);

                // A section's entries run until a blank line or end of file; lines without '=' are
                // ignored and quotes around names and values are trimmed.
                while ((line = bf.readLine()) != null && line.length() != 0) {
                    int idx = line.indexOf("=");
                    if (idx < 0) continue;
                    key_l = trimChars(line.substring(0, idx), "" + lq);
                    s = trimChars(line.substring(idx + 1), "" + lq);
                    if (isMatch) h.put(key_l, s);

                    // This entry sets prod[0] from any section, matched or not, so the last
                    // occurrence in the file wins.
                    if (key_l.equals("BNJBV")) prod[0] = s;
                }
            }
        } finally {
            bf.close();
        }

        // The "@" entry holds the license id; without it the section counts as not found (code 6).
        if (!h.containsKey("@")) return 6;
        id[0] = (String)h.get("@");

        cachedLicenseInfo[0] = getBytes(id[0] + (char)0);
        decodeLicenseKey((byte[]) cachedLicenseInfo[0], 0);
        // After decoding, a zero first byte means the id could not be decoded (code 7), and byte 5
        // holds the license class tested by the LIC_CLASS_ routines.
        if (cachedLicenseInfo[0][0] == (byte)0) return 7;
        if (!LIC_CLASS_VALID((byte)(cachedLicenseInfo[0][5]))) return 10;

        // check for a runtime key in the file before reading the node id
        if (h != null && h.containsKey("RTK"))
            if (0 == verifyRuntimeKey(options, null, (String)h.get("RTK"))) return 0;

        // Licenses that need no activation use the wildcard "*" system id, so the file entry named
        // "*" supplies the signature key.
        if (LIC_CLASS_NOACTIVATION((byte)(cachedLicenseInfo[0][5])))
        {
            sysID[0] = '*'; sysID[1] = 0;
        }
        else
        {
            sysID = getBytes(LIC_GETNODEID());
        }

        String systemKeyName = null;
        byte[] systemKey = null;
        try
        {
            // The entry name is the first 8 chars of the system id, collapsed to "*" for
            // wildcards; a missing entry or any conversion error yields code 8.
            systemKeyName = getString(sysID, 0, 8);
            if (systemKeyName.charAt(0) == '*') systemKeyName = "*";
            String vkey = null;
            if (h != null) vkey = (String)h.get(systemKeyName);

            if (vkey == null) return 8;

            systemKey = getBytes(vkey + (char)0);
        }
        catch (Exception ee) {
            return 8;
        }
        
        if (sysID[0] == '*') {
            // Wildcard licenses are verified without a system id.
            ret = LIC_VERSIG(cachedLicenseInfo[0], null, systemKey, key);
        } else {
            ret = LIC_VERSIG(cachedLicenseInfo[0], sysID, systemKey, key);
        }
        if (ret == 0) // license appears to be correct.  check version.
        {
            ret = LIC_CHECK_DTKEY_VERSION(cachedLicenseInfo[0], PROD_VER_MAJ);
            if (ret != 0) return ret;
        }
        if (ret == 0) // check date
        {
            ret = LIC_CHECK_DTKEY_BLDDATE(cachedLicenseInfo[0], (short)PROD_VER_INT);
            if (ret != 0) return ret;
        }
        // Version and build-date failures already returned their own codes, so only a signature
        // failure reaches this line and becomes code 8.
        if (ret != 0) return 8;

        // check the expiration date
        return LIC_CHECK_EXPIRATION(cachedLicenseInfo[0]);
    }

    /**
     * Returns the first read's result unless the license is single-control; such a license must
     * name the requested options, else a second section under the options is tried.
     */
    private static int checkLicenseSingle(String licensePath, byte[] key, int options, String[] id, byte[][] cachedLicenseInfo, String[] prod) throws IOException
    {
        int retval = 0;

        if ((retval = readLicenseFile(licensePath, key, options, id, cachedLicenseInfo, prod)) != 0) return retval;
        if (cachedLicenseInfo[0] == null) return retval;
        if (!LIC_CLASS_SINGLECONTROL((byte)(cachedLicenseInfo[0][5]))) return retval;

        // Bytes 6 and 7 hold two ASCII digits; subtracting 48 gives their values, e.g. '0','7'
        // gives 10*0+7 = 7, which must equal options.
        if (options == (10 * (cachedLicenseInfo[0][6]-48) + (cachedLicenseInfo[0][7]-48))) return 0;

        // if we made it here, then a matching license has not been found and the license must be single-control
        int firstRetval = retval;

        // check again for a key using the overriding options
        String overridePath = licensePath + "\\" + options;
        // The override section name is the base name plus a backslash and the options number, for
        // example options 7 reads "<base>\\7".
        if ((retval = readLicenseFile(overridePath, key, options, id, cachedLicenseInfo, prod)) != 0)
        {
            // Code 5 from the override read falls back to firstRetval; any other failure is
            // returned as is.
            if (retval == 5) return firstRetval;
            else return retval;
        }
        if (!LIC_CLASS_SINGLECONTROL((byte)(cachedLicenseInfo[0][5]))) return 10;
        if (options != 10 * (cachedLicenseInfo[0][6]-48) + (cachedLicenseInfo[0][7]-48)) return 11;
        
        return 0;
    }

    public static String checkMachineKey(int options, Class beanClass, int[] pretval) throws Exception
    {
        return checkMachineKey(options, beanClass, pretval, new String[1], true);
    }

    public static String checkMachineKey(int options, Class beanClass, int pretval[], String[] pid, boolean forRuntime) throws Exception
    {
        String node_id;
        String infoStr = "EDIFACT Integrator 2016";
        if (beanClass != null) infoStr += " (" + beanClass.getName() + " bean)";
        infoStr += ". ";

        byte pk[] = new byte[16];
        fillKeyA(pk);
        byte cachedLicense[][] = new byte[1][];
        // Reads the fixed machine-license section with key A; a nonzero result here is thrown
        // below as an exception.
        pretval[0] = checkLicenseSingle("SOFTWARE\\nsoftware\\RT\\BNJBV", pk, options, pid, cachedLicense, new String[1]);
        if (pretval[0] == 8) {
            // An expiring license that failed with code 8 is accepted when the App Engine URL
            // fetch service class loads.
            if (LIC_CLASS_EXPIRING((byte)(cachedLicense[0][5]))) {
                try {
                    if (Class.forName("com.google.appengine.api.urlfetch.URLFetchService") != null) {
                        pretval[0] = 0;
                    }
                } catch (Exception e) {}
            }
        }
        if (pretval[0] != 0)
        {
            String msg;
            switch(pretval[0])
            {
                case 8: msg = infoStr + "This system contains a license for EDIFACT Integrator 2016 that has been installed but not activated.  You must run setup in order to activate the license on this system"; break;
                case 9: msg = infoStr + "This system contains a trial license for EDIFACT Integrator 2016 that has expired.  Please visit www.vendor.example or email support@vendor.example for information on purchasing a license or extending your trial"; break;
                case 14: int licBuildNum = LIC_DATE_TO_BUILD_NUM(cachedLicense[0]); msg = infoStr + "This system contains a license for EDIFACT Integrator 2016 that is only valid for use with builds " + licBuildNum + " and earlier, but the current build is " + PROD_VER_INT + ". Please visit www.vendor.example or email support@vendor.example for more information"; break;
                default: msg = infoStr + "Could not find a valid license for using EDIFACT Integrator 2016 on this system.  To obtain a trial license, please visit www.vendor.example or email support@vendor.example"; break;
            }
            // Same letter mapping as in verifyRuntimeKey, e.g. code 14 becomes 'O'.
            char cmaj = (char)((pretval[0]) + (int)'A');
            node_id = LIC_GETNODEID();

            msg = msg + " [code: " + cmaj + ", nodeid: " + node_id + "].";

            throw new RuntimeException(msg);
        }

        // Outside runtime use, the result is display text: days left for an expiring trial, else
        // the license id.
        if (!forRuntime)
        {
            if (LIC_CLASS_EXPIRING((byte)(cachedLicense[0][5]))) return "EXPIRING TRIAL [" + LIC_DAYS_TO_EXPIRATION(cachedLicense[0]) + " DAYS LEFT]";
            else return pid[0];
        }

        // Expiring or non-embeddable licenses return null, so no runtime key is made from them.
        if (LIC_CLASS_EXPIRING((byte)(cachedLicense[0][5]))) return null;
        if (!LIC_CLASS_EMBEDDABLE((byte)(cachedLicense[0][5]))) return null;

        byte pk2[] = new byte[16];
        fillKeyB(pk2);
        byte runtimeKey[] = new byte[129];
        // Pads the id with spaces and a NUL terminator before making the runtime key, and returns
        // the first 128 of the 129 bytes as a string.
        String idPlusNull = pid[0] + "                                           " + (char)0;
        LIC_MAKE_RTKEY(runtimeKey, getBytes(idPlusNull), pk2);
        return getString(runtimeKey, 0, 128);
    }

}
