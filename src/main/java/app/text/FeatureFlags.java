package app.text;

public final class FeatureFlags {
	/** Touch features: menu bar icon, dialogs drawn on the canvas */
	public static boolean touch;
}
