package unnamed;

/**
 * Fast integer inverse DCT of 8x8 blocks, including the dequantization of the coefficients.
 */
final class FastIdct {

	/**
	 * Column-pass results, reused by every call, so one instance must not transform two blocks at
	 * once.
	 */
	private int[] workspace;

	/**
	 * Scale factors for the quantization tables used by the fast IDCT, 16384 (1 << 14) standing for 1.0.
	 */
	private static final int[] dequantScale = {
	1 << 14, 22725, 21407, 19266, 1 << 14, 12873, 8867, 4520,
	22725, 31521, 29692, 26722, 22725, 17855, 12299, 6270,
	21407, 29692, 27969, 25172, 21407, 16819, 11585, 5906,
	19266, 26722, 25172, 22654, 19266, 15137, 10426, 5315,
	1 << 14, 22725, 21407, 19266, 1 << 14, 12873, 8867, 4520,
	12873, 17855, 16819, 15137, 12873, 10114, 6967, 3552,
	8867, 12299, 11585, 10426, 8867, 6967, 4799, 2446,
	4520, 6270, 5906, 5315, 4520, 3552, 2446, 1247
	};

	FastIdct() {
		workspace = new int[64];
	}

	/**
	 * data holds 64 coefficients row by row (column c, row r at c + 8 * r); the 8x8 result goes to
	 * image rows blockRow..blockRow+7, bytes blockColumn..blockColumn+7.
	 */
	void transformBlocks(JpegDecoder frame, ComponentInfo component, short[] data, byte[][] image, int blockRow, int blockColumn) {
		int[] workspaceT = workspace;
		int coeffPtr = 0; // pointing to current coefficient in data
		int workPtr = 0; // pointing to work buffer
		final byte[] results = frame.scratch.table; // range limit table for the output samples
		final int[] quantvalptr = component.dequantTable; // dequantization factors
		int quantvalPos = 0; // offset in quantvalptr

		// Pass 1: process the columns of the input, store into the workspace
		for (int column = 8; column > 0; column--) {
			// A zero coefficient stays zero after dequantization, so checking the raw values is
			// enough.
			if (data[coeffPtr + 8] == 0 && data[coeffPtr + 16] == 0 && data[coeffPtr + 24] == 0
				  && data[coeffPtr + 32] == 0 && data[coeffPtr + 40] == 0 && data[coeffPtr + 48] == 0
				  && data[coeffPtr + 56] == 0) {
				// Due to quantization, many of the input coefficients are usually zero, especially the AC terms.
				// For a column in which all the AC terms are zero each output is equal to the DC coefficient.
				int dcVal = data[coeffPtr] * quantvalptr[quantvalPos];
				workspaceT[workPtr] = dcVal;
				workspaceT[workPtr + 8] = dcVal;
				workspaceT[workPtr + 16] = dcVal;
				workspaceT[workPtr + 24] = dcVal;
				workspaceT[workPtr + 32] = dcVal;
				workspaceT[workPtr + 40] = dcVal;
				workspaceT[workPtr + 48] = dcVal;
				workspaceT[workPtr + 56] = dcVal;
			} else {
				// Even part
				int tmp0 = data[coeffPtr] * quantvalptr[quantvalPos];
				int tmp1 = data[coeffPtr + 16] * quantvalptr[quantvalPos + 16];
				int tmp2 = data[coeffPtr + 32] * quantvalptr[quantvalPos + 32];
				int tmp3 = data[coeffPtr + 48] * quantvalptr[quantvalPos + 48];

				int tmp10 = tmp0 + tmp2;
				int tmp11 = tmp0 - tmp2;
				int tmp13 = tmp1 + tmp3;
				// Multipliers carry 8 fractional bits; the shift right by 8 removes them again.
				int tmp12 = ((tmp1 - tmp3) * 362 >> 8) - tmp13; // 362 = 1.414213562 * 256

				int even0 = tmp10 + tmp13;
				int even3 = tmp10 - tmp13;
				int even1 = tmp11 + tmp12;
				int even2 = tmp11 - tmp12;

				// Odd part
				int tmp4 = data[coeffPtr + 8] * quantvalptr[quantvalPos + 8];
				int tmp5 = data[coeffPtr + 24] * quantvalptr[quantvalPos + 24];
				int tmp6 = data[coeffPtr + 40] * quantvalptr[quantvalPos + 40];
				int tmp7 = data[coeffPtr + 56] * quantvalptr[quantvalPos + 56];

				int z13 = tmp6 + tmp5;
				int z10 = tmp6 - tmp5;
				int z11 = tmp4 + tmp7;
				int z12 = tmp4 - tmp7;

				int odd7 = z11 + z13;
				int odd11 = (z11 - z13) * 362 >> 8; // 1.414213562
				int z5 = (z10 + z12) * 473 >> 8; // 1.847759065
				int odd10 = (z12 * 277 >> 8) - z5; // 1.082392200
				int odd12 = (z10 * -669 >> 8) + z5; // -2.613125930

				int odd6 = odd12 - odd7;
				int odd5 = odd11 - odd6;
				int odd4 = odd10 + odd5;

				workspaceT[workPtr] = even0 + odd7;
				workspaceT[workPtr + 56] = even0 - odd7;

				workspaceT[workPtr + 8] = even1 + odd6;
				workspaceT[workPtr + 48] = even1 - odd6;

				workspaceT[workPtr + 16] = even2 + odd5;
				workspaceT[workPtr + 40] = even2 - odd5;

				workspaceT[workPtr + 32] = even3 + odd4;
				workspaceT[workPtr + 24] = even3 - odd4;
			}

			coeffPtr++;
			quantvalPos++;
			workPtr++;
		}

		// Pass 2: process the rows of the workspace, store into the output image
		workPtr = 0;
		// Column offset of the block inside each output row.
		final int resultsPos = blockColumn;
		for (int rowY = 0; rowY < 8; rowY++) {
			// image must have at least blockRow + 8 rows.
			final byte[] rgbLine = image[blockRow + rowY];

			if (workspaceT[workPtr + 1] == 0 && workspaceT[workPtr + 2] == 0 && workspaceT[workPtr + 3] == 0
				  && workspaceT[workPtr + 4] == 0 && workspaceT[workPtr + 5] == 0 && workspaceT[workPtr + 6] == 0
				  && workspaceT[workPtr + 7] == 0) {
				// AC terms all zero: the whole row gets the DC value
				final byte dcval = results[384 + (workspaceT[workPtr] >> 5 & 0x3FF)];

				// The dequantized values carry 2 fractional bits and the two passes scale by 8, so
				// the shift by 5 removes both; e.g. DC 10 with factor 64 gives 640, and 640 >> 5 =
				// 20. The mask keeps the index in 384..1407 even for negative sums, so the table
				// needs 1408 entries.
				rgbLine[resultsPos] = dcval;
				rgbLine[resultsPos + 1] = dcval;
				rgbLine[resultsPos + 2] = dcval;
				rgbLine[resultsPos + 3] = dcval;
				rgbLine[resultsPos + 4] = dcval;
				rgbLine[resultsPos + 5] = dcval;
				rgbLine[resultsPos + 6] = dcval;
				rgbLine[resultsPos + 7] = dcval;
			} else {
				// Even part
				int tmp10 = workspaceT[workPtr] + workspaceT[workPtr + 4];
				int tmp11 = workspaceT[workPtr] - workspaceT[workPtr + 4];
				int tmp13 = workspaceT[workPtr + 2] + workspaceT[workPtr + 6];
				int tmp12 = ((workspaceT[workPtr + 2] - workspaceT[workPtr + 6]) * 362 >> 8) - tmp13;

				int even0 = tmp10 + tmp13;
				int even3 = tmp10 - tmp13;
				int even1 = tmp11 + tmp12;
				int even2 = tmp11 - tmp12;

				// Odd part
				int z13 = workspaceT[workPtr + 5] + workspaceT[workPtr + 3];
				int z10 = workspaceT[workPtr + 5] - workspaceT[workPtr + 3];
				int z11 = workspaceT[workPtr + 1] + workspaceT[workPtr + 7];
				int z12 = workspaceT[workPtr + 1] - workspaceT[workPtr + 7];

				int odd7 = z11 + z13;
				int odd11 = (z11 - z13) * 362 >> 8;
				int z5 = (z10 + z12) * 473 >> 8;
				int odd10 = (z12 * 277 >> 8) - z5;
				int odd12 = (z10 * -669 >> 8) + z5;

				int odd6 = odd12 - odd7;
				int odd5 = odd11 - odd6;
				int odd4 = odd10 + odd5;

				// Final output stage: descale and write results
				rgbLine[resultsPos] = results[384 + (even0 + odd7 >> 5 & 0x3FF)];
				rgbLine[resultsPos + 7] = results[384 + (even0 - odd7 >> 5 & 0x3FF)];

				rgbLine[resultsPos + 1] = results[384 + (even1 + odd6 >> 5 & 0x3FF)];
				rgbLine[resultsPos + 6] = results[384 + (even1 - odd6 >> 5 & 0x3FF)];

				rgbLine[resultsPos + 2] = results[384 + (even2 + odd5 >> 5 & 0x3FF)];
				rgbLine[resultsPos + 5] = results[384 + (even2 - odd5 >> 5 & 0x3FF)];

				rgbLine[resultsPos + 4] = results[384 + (even3 + odd4 >> 5 & 0x3FF)];
				rgbLine[resultsPos + 3] = results[384 + (even3 - odd4 >> 5 & 0x3FF)];
			}

			workPtr += 8;
		}
	}

	/**
	 * Builds the scaled dequantization factors of the three components from their quantization tables.
	 *
	 * @param frame
	 */
	static void scaleQuantTables(JpegDecoder frame) {
		// Only the first three components are handled.
		for (int ci = 0; ci < 3; ci++) {
			// Throws even for components that are not needed.
			if (frame.components[ci].dctScaledSize != 8) {
				throw new IllegalArgumentException("not supported - we use only IDCT fast and a scaled size of DCTSIZE");
			}
			final ComponentInfo compi = frame.components[ci];

			// Components without a quantization table keep their dequantTable as it was.
			if (compi.needed && compi.quantTable != null) {
				final int[] quantptr = compi.dequantTable;
				for (int i = 0; i < 64; i++) {
					// round and drop the 12 fractional bits
					quantptr[i] = (compi.quantTable[i] * dequantScale[i] + (1 << 11)) >> 12;
				}
			}
		}
	}

}
