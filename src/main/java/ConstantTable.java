/**
 * The values that the guards in GameCanvas and Actor compare their keys with: values[0..7] match
 * GameCanvas.integrityKey0..7 and values[8..13] match Actor.integrityKey8..13.
 */
public final class ConstantTable {
	public static final int[] values = {
		34227, 46454, 33917, 30711, 65305, 7595, 41578, 50823, 63538, 39876, 34826, 18460, 46772, 26340
	};
}
