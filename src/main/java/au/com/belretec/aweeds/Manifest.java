package au.com.belretec.aweeds;

/**
 * Declares the permission restricting the C2D_MESSAGE broadcast.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * The string must match the permission declared in the app manifest for GCM delivery.
		 */
		public static final String C2D_MESSAGE = "au.com.belretec.aweeds.permission.C2D_MESSAGE";
	}
}
