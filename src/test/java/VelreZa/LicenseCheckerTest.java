/*
 * Checks that the licence checks refuse to run, first with no licence file present and then with a
 * file whose key is not accepted. The refusal code in the message tells the two cases apart.
 */
package VelreZa;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inedifact.InEDIFACTV16LicenseInstaller;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

class LicenseCheckerTest {

    static void assertRefused(Exception refused, char code) {
        String message = refused.getMessage();
        assertTrue(message.contains("Could not find a valid license for using EDIFACT Integrator 2016 on this system."), message);
        // The message must end with the refusal code and the node id that LIC_GETNODEID reports.
        assertTrue(message.endsWith("[code: " + code + ", nodeid: " + LicenseChecker.LIC_GETNODEID() + "]."), message);
    }

    @Test
    void refusesWithoutALicenseFile() {
        assertRefused(assertThrows(RuntimeException.class, () -> LicenseChecker.checkMachineKey(0, null, new int[1])), 'G');
        assertRefused(assertThrows(RuntimeException.class, () -> LicenseChecker.checkRuntimeKey(0, null, "anything")), 'G');
    }

    @Test
    void refusesTheKeyOfALicenseFileBesideTheClasses() throws Exception {
        // The file is written into the directory the inedifact classes load from.
        Path classes = Paths.get(InEDIFACTV16LicenseInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path file = Files.writeString(classes.resolve("inedifact.lic"),
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\nsoftware\\RT\\BNJBV]\n\"@\"=\"SOMEKEY\"\n\"*\"=\"SOMESIGNATURE\"\n\n");
        try {
            // This path ends with code 'H', not the 'G' given without a file. The finally block
            // deletes the file so later tests see no licence.
            assertRefused(assertThrows(RuntimeException.class, () -> LicenseChecker.checkMachineKey(0, null, new int[1])), 'H');
        } finally {
            Files.delete(file);
        }
    }
}
