// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.entity;

/** The value a localized field holds. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() { }

    public OrmLocaleValue(String value) { super(value); }
}
