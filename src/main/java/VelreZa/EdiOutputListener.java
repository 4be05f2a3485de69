/*
 * Receives errors, warnings and produced output bytes; its warnings lack EdiListener's segment
 * error code.
 */
package VelreZa;

public interface EdiOutputListener {
   void fireError(int code, String description);

   void fireWarning(int code, String message, int segmentNumber, String segmentTag, String errorCode, String elementErrorCode, int elementPosition);

   void fireOutput(byte[] data);
}
