/*
 * Reports whether a value is present and returns it as Object.
 */
package VelreZa;

interface ValueHolder {
   boolean hasValue();

   Object getValue();
}
