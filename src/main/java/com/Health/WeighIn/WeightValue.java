/*
 * Holds one weight in pounds, in kilograms and in stones plus remainder pounds, filled in from
 * whichever unit a constructor receives. Each constructor takes the absolute value of its input
 * and then derives the other units through the private helpers. The helpers run in an order where
 * later ones read fields set by earlier ones.
 */
package com.Health.WeighIn;

public class WeightValue {
	public float pounds;
	public float kilograms;
	public float remainderPounds;
	public int stones, ounces;

	private final double poundsPerKilogram = 2.20462262185;
	private final double kilogramsPerStone = 6.35026;
	private final double kilogramsPerPound = 0.45359;

	public WeightValue() {
		stones = 0;
		remainderPounds = (float) 0.;
		pounds = (float) 0.;
	}

	public WeightValue(float lbs) {
		pounds = Math.abs(lbs);

		splitIntoStones();
		computeKilograms();
	}

	/**
	 * The boolean only tells this overload apart from the pounds one, and its value is ignored.
	 * Example: 70 kg gives 154.32 lb, 11 stones, 0.32 remainder pounds and 5 ounces.
	 */
	public WeightValue(float kg, boolean isKilograms) {
		kilograms = Math.abs(kg);

		computePoundsFromKilograms();
		splitIntoStones();
	}

	/**
	 * Example: 10 stones and 7 pounds give 147 lb and about 66.68 kg.
	 */
	public WeightValue(int st, float rem) {
		stones = Math.abs(st);
		remainderPounds = Math.abs(rem);

		computePounds();
		computeKilograms();
	}

	private void splitIntoStones() {
		try {
			// The cast truncates pounds before the integer division, e.g. 150.5 lb gives 10 stones
			// and 10.5 remainder pounds.
			stones = (int) pounds / 14;
			remainderPounds = pounds - (stones * 14);

			// Ounces are kept only when the remainder is under one pound, e.g. 0.5 lb gives 8
			// ounces; otherwise ounces is 0.
			if (remainderPounds < 1) {
				ounces = (int) (remainderPounds * 16); // conversion livres =
														// onces
			} else {
				ounces = 0;
			}
		} catch (Exception e) {
			stones = 0;
			remainderPounds = 0;
			ounces = 0;
		}
	}

	private void computeKilograms() {
		try {
			kilograms = (float) (pounds / poundsPerKilogram);
			ounces = 0;
		} catch (Exception e) {
			kilograms = (float) 0.;
			ounces = 0;
		}
	}

	private void computePounds() {
		try {
			pounds = (stones * 14) + remainderPounds;

			if (pounds < 1)
				ounces = (int) (pounds * 16); // conversion livres = onces
			else
				ounces = 0;
		} catch (Exception e) {
			pounds = (float) 0.;
			ounces = 0;
		}
	}

	private void computePoundsFromKilograms() {
		try {
			pounds = (float) (kilograms * poundsPerKilogram);

			if (pounds < 1)
				ounces = (int) (pounds * 16); // conversion livres = onces
			else
				ounces = 0;
		} catch (Exception e) {
			pounds = (float) 0.;
			ounces = 0;
		}
	}
}
