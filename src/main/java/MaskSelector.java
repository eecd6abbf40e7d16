/**
 * Picks the array elements whose BitMasks.masks entry at the same index is fully set in the mask,
 * scanning at most the first 32, and returns those elements and their indices.
 */
public final class MaskSelector {

	/*
	 * 使用掩码从对象数组中选择对象。
	 * 返回所选对象的数组和它们下标的数组。
	 */

	public static Object[] selectByMask(Object[] anArray, int aMask) {
		int length = anArray.length;
		// Elements past index 31 are never selected.
		int count = Math.min(length, 32);
		int size = 0;

		// 统计匹配选择的数目。
		for (int i = 0; i < count; i++) {
			int bit = BitMasks.masks[i];
			if ((aMask & bit) == bit) {
				++size;
			}
		}

		// 填充数组并返回它。
		Object[] eltsWithMask = new Object[size];
		int[] maskBits = new int[size];
		int k = 0;
		for (int i = 0; i < count; i++) {
			int bit = BitMasks.masks[i];
			if ((aMask & bit) == bit) {
				eltsWithMask[k] = anArray[i];
				maskBits[k] = i;
				++k;
			}
		}
		// Element 0 holds the selected objects and element 1 an int array of their indices.
		return new Object[] { eltsWithMask, maskBits };
	}
}
