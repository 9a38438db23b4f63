/*
 * Combines phone metadata lookups by region code and by calling code.
 */
package phone.metadata;

public interface PhoneDirectory extends RegionLookup, CallingCodeLookup {
}
