/*
 * Holds a polynomial over a GaloisField as coefficients from highest degree to lowest, and offers
 * addition, shifting by a monomial, coefficient lookup and a readable form. The constructor strips
 * leading zeros so that isZero only has to test the first coefficient.
 */
package reedsolomon;

public final class GaloisPoly {
    public final int[] coefficients;
    public final GaloisField field;

    public GaloisPoly(GaloisField field, int[] coefficients) {
        // An empty array is rejected; a one-element array, or one with a nonzero leading term, is
        // kept as given without a copy.
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int length = coefficients.length;
        if (length <= 1 || coefficients[0] != 0) {
            this.coefficients = coefficients;
            return;
        }
        // skip leading zero coefficients
        int firstNonZero = 1;
        while (true) {
            if (firstNonZero >= length || coefficients[firstNonZero] != 0) {
                break;
            } else {
                firstNonZero++;
            }
        }
        if (firstNonZero == length) {
            this.coefficients = new int[]{0};
            return;
        }
        int remaining = length - firstNonZero;
        this.coefficients = new int[remaining];
        System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, remaining);
    }

    /**
     * Addition and subtraction are the same XOR in characteristic two. The shorter array is
     * aligned to the low-degree end, so {1, 2, 3} plus {4, 5} gives {1, 2^4, 3^5} = {1, 6, 6};
     * equal lengths whose leading terms cancel are trimmed again by the constructor.
     */
    public final GaloisPoly addOrSubtract(GaloisPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] larger = this.coefficients;
        int[] smaller = other.coefficients;
        // On equal lengths the arrays are swapped, which changes nothing since lengthDiff is then
        // 0.
        if (larger.length <= smaller.length) {
            int[] temp = larger;
            larger = smaller;
            smaller = temp;
        }
        int[] sum = new int[larger.length];
        int lengthDiff = larger.length - smaller.length;
        System.arraycopy(larger, 0, sum, 0, lengthDiff);
        for (int index = lengthDiff; index < larger.length; index++) {
            sum[index] = smaller[index - lengthDiff] ^ larger[index];
        }
        return new GaloisPoly(this.field, sum);
    }

    /**
     * Scales each coefficient and leaves degree zeros as new low-order terms, so {3, 1} with
     * degree 2 and coefficient 1 becomes {3, 1, 0, 0}, i.e. 3x^3 + x^2.
     */
    public final GaloisPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return this.field.zero;
        }
        int length = this.coefficients.length;
        int[] product = new int[degree + length];
        for (int index = 0; index < length; index++) {
            product[index] = this.field.multiply(this.coefficients[index], coefficient);
        }
        return new GaloisPoly(this.field, product);
    }

    /**
     * Prints highest degree first, each coefficient as a power of a read from logTable; a
     * coefficient of 1 is left out except on the constant term. In FIELD_16, {1, 0, 2} prints x^2
     * + a.
     */
    @Override
    public final String toString() {
        if (isZero()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder((this.coefficients.length - 1) * 8);
        for (int length = this.coefficients.length - 1; length >= 0; length--) {
            int coefficient = getCoefficient(length);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    if (length == this.coefficients.length - 1) {
                        sb.append("-");
                    } else {
                        sb.append(" - ");
                    }
                    coefficient = -coefficient;
                } else if (sb.length() > 0) {
                    sb.append(" + ");
                }
                if (length == 0 || coefficient != 1) {
                    if (coefficient == 0) {
                        throw new IllegalArgumentException();
                    }
                    int logValue = this.field.logTable[coefficient];
                    if (logValue == 0) {
                        sb.append('1');
                    } else if (logValue == 1) {
                        sb.append('a');
                    } else {
                        sb.append("a^");
                        sb.append(logValue);
                    }
                }
                if (length != 0) {
                    if (length == 1) {
                        sb.append('x');
                    } else {
                        sb.append("x^");
                        sb.append(length);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Degree counts from the end of the array, so degree 0 is the last entry; a degree above
     * length - 1 gives a negative index and throws.
     */
    public final int getCoefficient(int degree) {
        int[] values = this.coefficients;
        return values[(values.length - 1) - degree];
    }

    /**
     * Valid only because the constructor strips leading zeros, leaving 0 first only in {0}.
     */
    public final boolean isZero() {
        return this.coefficients[0] == 0;
    }
}
