/*
 * Encodes and corrects words of a systematic cyclic code whose generator has the consecutive roots
 * alpha^0 to alpha^(parity - 1), where parity is codeLength - dataLength. The constructor builds
 * the log tables and then the generator, which encodeWord and the decoding steps read. decodeWord
 * reverses the word into received, indexed by power of x. correctErrors then runs
 * computeSyndromes, runBerlekamp for the error locator, and solveErrors for a root search and the
 * error values. All working arrays are instance fields reused by every call.
 */
package bcore.bch;

/**
 * Encodes and decodes words of codeLength symbols over GF(2^fieldDegree). Most arrays hold
 * symbols in log form, where value k means alpha^k and -1 means zero.
 */
public class BchDecoder {
	/**
	 * Index of the lambdaTable, degrees and steps row that holds the final locator once
	 * runBerlekamp returns.
	 */
	int finalStep;
	short[] scratchA;
	short[] scratchB;
	short[] scratchH;
	short[] scratchU;
	int spareW;
	int spareZ;
	int fieldDegree;
	int codeLength;
	int dataLength;
	int correctable;
	/**
	 * antilog[k] is alpha^k for k below codeLength; logTable inverts it and maps 0 to -1, so every
	 * symbol value from 0 to codeLength indexes it.
	 */
	short[] antilog;
	short[] logTable;
	/**
	 * Generator coefficients in log form, indexed by power of x; the top one is 1, and encodeWord
	 * never reads it.
	 */
	short[] genPoly;
	short[] remainder;
	short[] primPoly;
	/**
	 * received[i] is the coefficient of x^i, taken from data[codeLength - 1 - i]; it is in log
	 * form while decoding and in symbol form once correctErrors returns.
	 */
	short[] received;
	/**
	 * Log form; after computeSyndromes, syndromes[k + 1] is received evaluated at alpha^k, and
	 * syndromes[0] is 0, meaning 1.
	 */
	short[] syndromes;
	short[] syndromesCopy;
	short[] evalPoly;
	short[] auxPoly;
	short[] sigmaDerivative;
	/**
	 * Berlekamp state per step u: lambdaTable[u] is the locator, degrees[u] its degree, steps[u]
	 * is u - degrees[u], and discrepancies[u] is the log-form discrepancy. A locator row stays in
	 * symbol form until the next step turns it into logs.
	 */
	short[] discrepancies;
	short[] degrees;
	short[] steps;
	short[][] lambdaTable;
	short[] rootPowers;
	short[] unitPoly;
	/**
	 * Power of x of each error found; a root alpha^r means position codeLength - r.
	 */
	short[] errorIndexTable;
	short[] errorValues;
	short[] workPoly;

	public BchDecoder (int fieldDegree, int codeLength, int dataLength) {
		this.fieldDegree = fieldDegree;
		this.codeLength = codeLength;
		this.dataLength = dataLength;
		this.correctable = (int) Math.floor((this.codeLength - this.dataLength) / 2.0);
		this.antilog = new short[this.codeLength + 1];
		this.logTable = new short[this.codeLength + 1];
		this.genPoly = new short[(this.codeLength - this.dataLength + 1)];
		this.remainder = new short[(this.codeLength - this.dataLength)];
		this.primPoly = new short[this.fieldDegree + 1];
		this.received = new short[this.codeLength];
		this.syndromes = new short[(this.codeLength - this.dataLength + 1)];
		this.syndromesCopy = new short[(this.codeLength - this.dataLength + 1)];
		this.evalPoly = new short[(this.codeLength - this.dataLength + 1)];
		this.auxPoly = new short[(this.codeLength - this.dataLength + 1)];
		this.sigmaDerivative = new short[(this.codeLength - this.dataLength + 1)];
		this.discrepancies = new short[(this.codeLength - this.dataLength + 2)];
		this.degrees = new short[(this.codeLength - this.dataLength + 2)];
		this.steps = new short[(this.codeLength - this.dataLength + 2)];
		this.lambdaTable = new short[(this.codeLength - this.dataLength + 2)][(this.codeLength - this.dataLength)];
		this.rootPowers = new short[this.codeLength];
		this.unitPoly = new short[this.correctable];
		this.errorIndexTable = new short[this.codeLength];
		this.errorValues = new short[this.codeLength];
		this.workPoly = new short[this.correctable + 1];

		// The field tables read primPoly, and the generator reads both tables, so this order is
		// required.
		loadPrimPoly();
		buildFieldTables();
		buildGenerator();
	}

	/**
	 * Every path converts received back to symbol form; false means the locator degree exceeded
	 * correctable or solveErrors found too few roots.
	 */
	boolean correctErrors () {
		boolean ret;

		if (computeSyndromes()) {
			runBerlekamp();
			if (this.degrees[this.finalStep] <= this.correctable) {
				ret = solveErrors();
			} else {
				for (int i = 0; i < this.codeLength; i++) {
					if (this.received[i] != -1) {
						this.received[i] = this.antilog[this.received[i]];
					} else {
						this.received[i] = 0;
					}
				}
				ret = false;
			}
		} else {
			for (int i = 0; i < this.codeLength; i++) {
				if (this.received[i] != -1) {
					this.received[i] = this.antilog[this.received[i]];
				} else {
					this.received[i] = 0;
				}
			}
			ret = true;
		}
		return ret;

	}

	/**
	 * Entries must lie in 0 to codeLength because they index logTable. On failure data is left
	 * unchanged; on success it gets the corrected word, highest power first as it came in.
	 */
	public boolean decodeWord (int[] data) {
		boolean ret;

		for (int i = 0; i < this.codeLength; i++) {
			this.received[i] = this.logTable[data[this.codeLength - i - 1]];
		}

		if (!correctErrors()) {
			ret = false;
		} else {
			for (int i = 0; i < this.codeLength; i++) {
				data[i] = this.received[this.codeLength - i - 1];
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Fills the last codeLength - dataLength symbols of data with the parity of the message in its
	 * first dataLength, highest power first as decodeWord reads them: the remainder of the message
	 * times x^(codeLength - dataLength) divided by the generator.
	 */
	public void encodeWord (int[] data) {
		int parity = this.codeLength - this.dataLength;

		for (int i = 0; i < parity; i++) {
			this.remainder[i] = 0;
		}
		for (int i = 0; i < this.dataLength; i++) {
			// feedback is the log of the next message symbol plus the top register symbol; a zero
			// sum gives -1, and the register just shifts.
			int feedback = this.logTable[data[i] ^ this.remainder[parity - 1]];

			for (int j = parity - 1; j > 0; j--) {
				if (feedback != -1 && this.genPoly[j] != -1) {
					// Adding logs multiplies, and % codeLength wraps the exponent because
					// alpha^codeLength is 1.
					this.remainder[j] = (short) (this.remainder[j - 1] ^ this.antilog[(this.genPoly[j] + feedback) % this.codeLength]);
				} else {
					this.remainder[j] = this.remainder[j - 1];
				}
			}
			this.remainder[0] = feedback != -1 ? this.antilog[(this.genPoly[0] + feedback) % this.codeLength] : 0;
		}
		for (int i = 0; i < parity; i++) {
			data[this.codeLength - 1 - i] = this.remainder[i];
		}
	}

	/**
	 * Each syndrome is summed in symbol form and then stored as its log, and hasErrors is set when
	 * any is nonzero. The final shift moves every entry up one and puts 0 in slot 0, giving the
	 * one-based layout runBerlekamp reads.
	 */
	boolean computeSyndromes () {
		boolean hasErrors = false;

		for (int i = 0; i <= this.codeLength - this.dataLength - 1; i++) {
			this.syndromes[i] = 0;
			for (int j = 0; j < this.codeLength; j++) {
				if (this.received[j] != -1) {
					this.syndromes[i] = (short) (this.syndromes[i] ^ this.antilog[(this.received[j] + i * j) % this.codeLength]);
				}
			}
			if (this.syndromes[i] != 0) {
				hasErrors = true;
			}
			this.syndromes[i] = this.logTable[this.syndromes[i]];
		}
		int i;

		for (i = this.codeLength - this.dataLength - 1; i >= 0; i--) {
			this.syndromes[i + 1] = this.syndromes[i];
		}
		this.syndromes[i + 1] = 0;
		return hasErrors;
	}

	/**
	 * Powers below fieldDegree are single bits, and alpha^fieldDegree is the XOR of the bits whose
	 * primPoly coefficient is set, 1 ^ 2 = 3 for degree 6. Each later power shifts the previous
	 * one left; when the top bit (mask) is set, it drops that bit first and XORs in
	 * alpha^fieldDegree, so alpha^7 = 6.
	 */
	void buildFieldTables () {
		int mask, i;

		this.antilog[this.fieldDegree] = 0;
		mask = 1;
		for (i = 0; i < this.fieldDegree; i++) {
			this.antilog[i] = (short) mask;
			this.logTable[this.antilog[i]] = (short) i;
			if (this.primPoly[i] != 0) {
				this.antilog[this.fieldDegree] = (short) (this.antilog[this.fieldDegree] ^ (mask));
			}
			mask = mask << 1;
		}
		this.logTable[this.antilog[this.fieldDegree]] = (short) this.fieldDegree;
		mask = mask >> 1;
		for (i = this.fieldDegree + 1; i < this.codeLength; i++) {
			if (this.antilog[i - 1] >= mask) {
				this.antilog[i] = (short) (this.antilog[this.fieldDegree] ^ ((this.antilog[i -
										1] ^ mask) << 1));
			} else {
				this.antilog[i] = (short) (this.antilog[i - 1] << 1);
			}
			this.logTable[this.antilog[i]] = (short) i;
		}
		this.logTable[0] = -1;
	}

	/**
	 * Runs only when degrees[finalStep] <= correctable, which keeps the workPoly indexes in range.
	 */
	boolean solveErrors () {
		int step;
		int rootCount;

		step = this.finalStep;

		// The final locator row is still in symbol form, so it is turned into logs here.
		for (int p = 0; p <= this.degrees[step]; p++) {
			this.lambdaTable[step][p] = this.logTable[this.lambdaTable[step][p]];
		}

		for (int e = 1; e <= this.degrees[step]; e++) {
			this.workPoly[e] = this.lambdaTable[step][e];
		}

		rootCount = 0;
		// On each pass workPoly[k] gains k, so it holds log(lambda_k) + k*r, and accum ends as the
		// locator at alpha^r, with lambda_0 taken as 1.
		for (int r = 1; r <= this.codeLength; r++) {
			int accum = 1;

			for (int k = 1; k <= this.degrees[step]; k++) {
				if (this.workPoly[k] != -1) {
					this.workPoly[k] = (short) ((this.workPoly[k] + k) % this.codeLength);
					accum = accum ^ this.antilog[this.workPoly[k]];
				}
			}
			if (accum == 0) {
				this.rootPowers[rootCount] = (short) r;
				// For r = 60 the error sits at received[3], the coefficient of x^3, which
				// decodeWord returns as data[59].
				this.errorIndexTable[rootCount] = (short) (this.codeLength - r);
				rootCount++;
			}
		}
		this.unitPoly[0] = 0;
		for (int i = 0; i < this.codeLength - this.dataLength + 1; i++) {
			this.syndromesCopy[i] = this.syndromes[i];
		}

		// A locator of degree d must have d roots among the powers tried; otherwise the word is
		// reported uncorrectable.
		if (rootCount == this.degrees[step]) {
			this.syndromesCopy[0] = 0;
			for (int i = 1; i <= this.correctable * 2; i++) {
				this.evalPoly[i] = 0;
			}
			// Builds the evaluator: the syndrome series, with slot 0 forced to the value 1, times
			// the locator, dropping terms above 2 * correctable.
			for (int i = 0; i <= this.correctable * 2; i++) {
				for (int j = 0; j <= this.degrees[step]; j++) {
					if (i + j <= this.correctable * 2) {
						if (this.syndromesCopy[i] != -1 && this.lambdaTable[step][j] != -1) {
							this.evalPoly[i + j] = (short) (this.evalPoly[i + j] ^ this.antilog
									[(this.syndromesCopy[i] + this.lambdaTable[step][j]) %this.codeLength]);
						}
					}
				}
			}

			for (int i = 0; i <= this.correctable * 2; i++) {
				this.evalPoly[i] = this.logTable[this.evalPoly[i]];
			}
			int deg = this.degrees[step];

			for (int i = 1; i <= deg; i++) {
				this.auxPoly[i] = 0;
			}
			// unitPoly[0] is log 0, that is 1, so this copies the locator into auxPoly in
			// symbol form.
			for (int i = 0; i < 1; i++) {
				for (int j = 0; j <= this.degrees[step]; j++) {
					if (this.unitPoly[i] != -1 && this.lambdaTable[step][j] != -1) {
						this.auxPoly[i + j] = (short) (this.auxPoly[i + j] ^ this.antilog
								[(this.unitPoly[i] +this.lambdaTable[step][j]) %this.codeLength]);
					}
				}
			}

			for (int i = 0; i <= deg; i++) {
				this.auxPoly[i] = this.logTable[this.auxPoly[i]];
			}

			for (int i = 0; i <= deg; i++) {
				this.sigmaDerivative[i] = -1;
			}
			// In characteristic 2 the formal derivative keeps only odd powers, each moving down
			// one, so lambda_i goes to slot i - 1.
			for (int i = 0; i <= deg; i++) {
				if (i % 2 != 0) {
					this.sigmaDerivative[i - 1] = this.auxPoly[i];
				}
			}
			// Corrections are XORed in symbol form, so received is converted before the loop.
			for (int i = 0; i < this.codeLength; i++) {
				if (this.received[i] != -1) {
					this.received[i] = this.antilog[this.received[i]];
				} else {
					this.received[i] = 0;
				}
			}
			for (int i = 0; i < deg; i++) {
				this.errorValues[this.errorIndexTable[i]] = 0;
				for (int j = 0; j <= this.correctable * 2; j++) {
					if (this.evalPoly[j] != -1 && this.rootPowers[i] != -1) {
						this.errorValues[this.errorIndexTable[i]] = (short) (this.errorValues[this.errorIndexTable[i]] ^ this.antilog
								[(this.evalPoly[j] + this.rootPowers[i] *j) % this.codeLength]);
					}
				}

				if (this.errorValues[this.errorIndexTable[i]] != 0 && this.errorIndexTable[i] != -1) {
					// Scales by alpha^(position * (codeLength + 2)), which modulo 63 is alpha^(2 *
					// position): position 3 gives 195 % 63 = 6.
					this.errorValues[this.errorIndexTable[i]] = this.antilog
							[(this.logTable[this.errorValues[this.errorIndexTable[i]]] + this.errorIndexTable[i] * (this.codeLength + 2)) % this.codeLength];
				}
				if (this.errorValues[this.errorIndexTable[i]] != 0) {
					this.errorValues[this.errorIndexTable[i]] = this.logTable[this.errorValues[this.errorIndexTable[i]]];
					int z = 0;

					for (int j = 0; j <= deg; j++) {
						if (this.sigmaDerivative[j] != -1 && this.rootPowers[i] != -1) {
							z = z ^ this.antilog[(this.sigmaDerivative[j] + this.rootPowers[i] *j) % this.codeLength];
						}
					}
					// Divides by the derivative value z; adding codeLength keeps the log
					// difference non-negative.
					this.errorValues[this.errorIndexTable[i]] =
							this.antilog[(this.errorValues[this.errorIndexTable[i]] - this.logTable[z] + this.codeLength) % this.codeLength];
					this.received[this.errorIndexTable[i]] = (short) (this.received[this.errorIndexTable[i]] ^ this.errorValues[this.errorIndexTable[i]]);
				}
			}

			return true;
		} else {
			for (int i = 0; i < this.codeLength; i++) {
				if (this.received[i] != -1) {
					this.received[i] = this.antilog[this.received[i]];
				} else {
					this.received[i] = 0;
				}
			}
			return false;
		}
	}

	/**
	 * Multiplies out (x + alpha^i) for i from 0 to parity - 1, raising the degree by one per pass,
	 * then stores logs. After two passes it holds x^2 + (1 ^ alpha) x + alpha.
	 */
	void buildGenerator () {
		int i, j;

		this.genPoly[0] = 1;
		for (i = 0; i <= this.codeLength - this.dataLength - 1; i++) {
			this.genPoly[i] = 1;
			for (j = i + 1; j > 0; j--) {
				if (this.genPoly[j] != 0) {
					this.genPoly[j] = (short) (this.genPoly[j - 1] ^ this.antilog[(this.logTable[this.genPoly[j]] + i) % this.codeLength]);
				} else {
					this.genPoly[j] = this.genPoly[j - 1];
				}
			}
			this.genPoly[0] = this.antilog[(this.logTable[this.genPoly[0]] + i) % this.codeLength];
		}
		for (i = 0; i <= this.codeLength - this.dataLength; i++) {
			this.genPoly[i] = this.logTable[this.genPoly[i]];
		}
	}

	void loadPrimPoly () {
		switch (this.fieldDegree) {
			case 3:
				this.primPoly[0] = 1;
				this.primPoly[1] = 1;
				this.primPoly[2] = 0;
				this.primPoly[3] = 1;
				break;
			case 6:
				this.primPoly[0] = 1;
				this.primPoly[1] = 1;
				this.primPoly[2] = 0;
				this.primPoly[3] = 0;
				this.primPoly[4] = 0;
				this.primPoly[5] = 0;
				this.primPoly[6] = 1;
				break;
			case 8:
				this.primPoly[0] = 1;
				this.primPoly[1] = 0;
				this.primPoly[2] = 1;
				this.primPoly[3] = 1;
				this.primPoly[4] = 1;
				this.primPoly[5] = 0;
				this.primPoly[6] = 0;
				this.primPoly[7] = 0;
				this.primPoly[8] = 1;
				break;
			case 9:
				this.primPoly[0] = 1;
				this.primPoly[1] = 0;
				this.primPoly[2] = 0;
				this.primPoly[3] = 0;
				this.primPoly[4] = 1;
				this.primPoly[5] = 0;
				this.primPoly[6] = 0;
				this.primPoly[7] = 0;
				this.primPoly[8] = 0;
				this.primPoly[9] = 1;
				break;
		}

	}

	/**
	 * Each step checks the discrepancy. If it is nonzero, the step corrects the locator with an
	 * earlier row scaled by the ratio of discrepancies and shifted by the step gap.
	 */
	void runBerlekamp () {
		int u, dStart, dMax;

		// Row 0 is the polynomial 1 in log form and row 1 the polynomial 1 in symbol form;
		// discrepancies[1] is the first syndrome.
		this.discrepancies[0] = 0;
		this.discrepancies[1] = this.syndromes[1];
		this.lambdaTable[0][0] = 0;
		this.lambdaTable[1][0] = 1;
		for (int ptr = 1; ptr < this.codeLength - this.dataLength; ptr++) {
			this.lambdaTable[0][ptr] = -1;
			this.lambdaTable[1][ptr] = 0;
		}
		this.degrees[0] = 0;
		this.degrees[1] = 0;
		this.steps[0] = -1;
		this.steps[1] = 0;
		u = 0;
		do {
			u++;
			// A zero discrepancy keeps the locator and its degree for the next row.
			if (this.discrepancies[u] == -1) {
				this.degrees[u + 1] = this.degrees[u];
				for (int i = 0; i <= this.degrees[u]; i++) {
					this.lambdaTable[u + 1][i] = this.lambdaTable[u][i];
					this.lambdaTable[u][i] = this.logTable[this.lambdaTable[u][i]];
				}
			} else {
				/* Find the latest earlier step with a nonzero discrepancy */
				for (dMax = u - 1; this.discrepancies[dMax] == -1 && dMax > 0; dMax--) {
				}
				/* Among the earlier steps, take the one with the largest step value */
				if (dMax > 0) {
					dStart = dMax;
					do {
						dStart--;
						if (this.discrepancies[dStart] != -1 && this.steps[dMax] < this.steps[dStart]) {
							dMax = dStart;
						}
					} while (dStart > 0);
				}
				// The new degree is the larger of degrees[u] and degrees[dMax] + u - dMax: with u
				// = 3, dMax = 1 and degrees 1 and 0, it becomes 2.
				if (this.degrees[u] > this.degrees[dMax] + u - dMax) {
					this.degrees[u + 1] = this.degrees[u];
				} else {
					this.degrees[u + 1] = (short) (this.degrees[dMax] + u - dMax);
				}
				for (int i = 0; i < this.codeLength - this.dataLength; i++) {
					this.lambdaTable[u + 1][i] = 0;
				}

				for (int i = 0; i <= this.degrees[dMax]; i++) {
					if (this.lambdaTable[dMax][i] != -1) {
						// Row dMax is already in log form; the discrepancy ratio is a log
						// difference, and adding codeLength keeps the index non-negative.
						this.lambdaTable[u + 1][i + u - dMax] = this.antilog
								[(this.discrepancies[u] + this.codeLength - this.discrepancies[dMax] + this.lambdaTable[dMax][i]) % this.codeLength];
					}
				}

				for (int i = 0; i <= this.degrees[u]; i++) {
					this.lambdaTable[u + 1][i] = (short) (this.lambdaTable[u + 1][i] ^ this.lambdaTable[u
							][i]);
					this.lambdaTable[u][i] = this.logTable[this.lambdaTable[u][i]];
				}
			}
			this.steps[u + 1] = (short) (u - this.degrees[u + 1]);
			// The next discrepancy is syndrome u + 1 plus the new locator's coefficients times
			// earlier syndromes, read from a row still in symbol form, hence the != 0 test.
			if (u < this.codeLength - this.dataLength) {
				if (this.syndromes[u + 1] != -1) {
					this.discrepancies[u + 1] = this.antilog[this.syndromes[u + 1]];
				} else {
					this.discrepancies[u + 1] = 0;
				}
				for (int i = 1; i <= this.degrees[u + 1]; i++) {
					if (this.syndromes[u + 1 - i] != -1 && this.lambdaTable[u + 1][i] != 0) {
						this.discrepancies[u + 1] = (short) (this.discrepancies[u + 1] ^ this.antilog[(this.syndromes[u +
										1 - i] +
									this.logTable[this.lambdaTable[u + 1][i]]) % this.codeLength]);
					}
				}

				this.discrepancies[u + 1] = this.logTable[this.discrepancies[u + 1]];
			}
		} while ((u < this.codeLength - this.dataLength) && (this.degrees[u + 1] <= this.correctable));
		u++;
		// finalStep points at row u + 1 of the last pass, the newest locator.
		this.finalStep = u;
	}
}
