/*
 * Public event interface that reports a parse through plain values: errors, warnings, schema
 * resolution by transaction code and standard version, the start and end of interchanges,
 * functional groups, transactions and loops, and each segment. End events for transactions and
 * groups also carry a count. Warnings give the segment number and tag, error codes at three levels
 * and an element position.
 */
package VelreZa;

public interface EdiListener {
   void fireError(int code, String description);

   void fireWarning(int code, String message, int segmentNumber, String segmentTag, String errorCode, String segmentErrorCode, String elementErrorCode, int elementPosition);

   void fireResolveSchema(String transactionCode, String standardVersion);

   void fireStartInterchange(String tag, String controlNumber, String fullSegment);

   void fireStartFunctionalGroup(String tag, String controlNumber, String fullSegment);

   void fireStartTransaction(String tag, String controlNumber, String code, String fullSegment);

   void fireStartLoop(String name);

   void fireEndLoop();

   void fireEndTransaction(String tag, String controlNumber, int count, String fullSegment);

   void fireEndFunctionalGroup(String tag, String controlNumber, int count, String fullSegment);

   void fireEndInterchange(String tag, String controlNumber, String fullSegment);

   void fireSegment(String tag, String name, String elements, String fullSegment);
}
