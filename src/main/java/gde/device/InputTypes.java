package gde.device;

/**
 * Input kind a device may describe its block size for; no caller needs a constant yet.
 */
public enum InputTypes {
}
