/*
 * Empty marker interface; SchemaGroup and SchemaNode both implement it.
 */
package VelreZa;

interface EdiMarker {
}
