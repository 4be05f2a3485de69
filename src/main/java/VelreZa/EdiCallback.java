/*
 * Receives the structural events of a parse: start and end of interchanges, groups, transactions
 * and loops, each segment in three forms, and the message type that selects a schema.
 */
package VelreZa;

interface EdiCallback {
   void startInterchange(Segment segment);

   void endInterchange(Segment segment);

   void startGroup(Segment segment);

   void endGroup(Segment segment);

   void startTransaction(Segment segment);

   void endTransaction(Segment segment);

   void startLoop(String name);

   void endLoop();

   void onSegment(Segment segment);

   void onSegmentTag(String tag);

   void onSegmentRaw(Segment segment);

   void onSchemaSpec(EdiSyntaxBase syntax, String messageType);
}
