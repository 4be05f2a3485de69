/*
 * Warning sink that EdiScanner calls directly and also hands to segment and loop checks.
 */
package VelreZa;

interface EdiWarningHandler {
   void warn(int code, String message, int segmentNumber, String segmentTag, String errorCode, String segmentErrorCode, String elementErrorCode, int elementPosition);
}
