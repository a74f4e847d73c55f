package gde.device;

/**
 * Data block format a device may describe its block size for; no caller needs a constant yet.
 */
public enum FormatTypes {
}
