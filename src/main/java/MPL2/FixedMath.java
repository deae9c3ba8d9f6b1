/*
 * Loads lookup tables and provides table or floating-point trigonometry, angle blending, integer
 * square roots, a xorshift random generator and vector arithmetic, all on static state. loadTables
 * must run before the table paths of sin or atan2 are used; Config.floatMath switches both to
 * Math-based formulas. Vector products shift by 14 to keep the fraction, while rotateVec shifts by
 * 12 to match the 4096 scale of the floating sin path.
 */
package MPL2;

// Fixed-point math: angles use 4096 units per full turn,
// vectors are int[2] with a 14-bit fraction.
final class FixedMath
{

    public FixedMath()
    {
    }

    public static void loadTables()
    {
        GameData.selectResource("/m");
        GameData.useBuffer(GameData.readBytes(1));
        try
        {
            sineTable = GameData.readShorts();
        }
        catch(Exception exception)
        {
            System.out.println("exceptie pe init math" + exception.toString());
        }
        GameData.closeStream();
        GameData.useBuffer(GameData.readBytes(0));
        byte angleBytes[] = GameData.readAngles();
        GameData.closeStream();
        angleTable = new byte[1025];
        // Odd entries are the average of their neighbours, so 513 source bytes fill 1025 entries:
        // entry 3 averages entry 2 (byte 1) with byte 2.
        for(int i = 0; i < 1025; i++)
            if((i & 1) == 0)
                angleTable[i] = angleBytes[i / 2];
            else
                angleTable[i] = (byte)((angleTable[i - 1] & 0xff) + (angleBytes[i / 2 + 1] & 0xff) >> 1);

        GameData.releaseBuffer();
    }

    static int abs(int i)
    {
        return i >= 0 ? i : -i;
    }

    public static int cos(int i)
    {
        return sin(i - 1024);
    }

    public static int sin(int i)
    {
        if(Config.floatMath && !floatSin)
            return (int)(4096D * Math.cos((3.1415926535897931D * (double)i) / 2048D));
        i &= 0xfff;
        if(i < 0)
            i += 0x1000;
        int j = 0;
        // The table covers one quarter turn, indices 0 to 1024; the other quarters fold onto it
        // with a mirrored index and sign, so 1500 reads entry 548 negated and 3500 reads entry
        // 596.
        if(i <= 1024)
            j = (int)sineTable[i >> 0] << 0;
        else if(i <= 2048)
            j = -((int)sineTable[2048 - i >> 0] << 0);
        else if(i <= 3072)
            j = -((int)sineTable[i - 2048 >> 0] << 0);
        else if(i <= 4096)
            j = (int)sineTable[4096 - i >> 0] << 0;
        return j;
    }

    // Arctangent approximation: reduces the argument below pi/12 and adds back pi/6 per reduction step.
    private static double atanApprox(double d)
    {
        boolean negative = false;
        boolean inverted = false;
        int steps = 0;
        if(d < 0.0D)
        {
            d = -d;
            negative = true;
        }
        if(d > 1.0D)
        {
            d = 1.0D / d;
            inverted = true;
        }
        // Each pass applies tan(x - pi/6) to the argument, so atan(d) equals the reduced result
        // plus pi/6 per pass.
        for(; d > 0.26179938779914941D; d = ((d * 1.7320508075688772D) - 1.0D) * (1.0D / (d + 1.7320508075688772D)))
            steps++;

        double sq = d * d;
        d *= (0.55913709D / (1.4087812D + sq) + 0.60310579D) - 0.05160454D * sq;
        for(; steps > 0; steps--)
            d += 0.52359877559829882D;

        if(inverted)
            d = 1.5707963267948966D - d;
        if(negative)
            d = -d;
        return d;
    }

    /**
     * Treats i as x and j as y: positive x gives -1024 to 1024, negative x gives 1024 to 2048 at
     * or above the axis and -2048 to -1024 below it, so (1, 1) returns about 512.
     */
    private static int atan2Float(int i, int j)
    {
        if(i == 0)
            if(j >= 0)
                return 1024;
            else
                return 3072;
        if(i > 0)
            return (int)(2048D * atanApprox((double)j / (double)i) / 3.1415926535897931D);
        if(i < 0)
            if(j < 0)
                return -(int)(2048D * (3.1415926535897931D - atanApprox((double)j / (double)i)) / 3.1415926535897931D);
            else
                return (int)(2048D * (3.1415926535897931D - atanApprox(-(double)j / (double)i)) / 3.1415926535897931D);
        if(j < 0)
            return -1024;
        else
            return 1024;
    }

    public static int atan2(int i, int j)
    {
        if(Config.floatMath)
            return atan2Float(i, j);
        if(i == 0)
            if(j >= 0)
                return 1024;
            else
                return 3072;
        if(i > 0)
        {
            if(j >= 0)
                if(i >= j)
                {
                    // The table path picks the octant by signs and by the larger of the two
                    // magnitudes, indexes with the smaller over the larger scaled to 0..1024, and
                    // doubles the byte to get an angle within one eighth turn; results fall in 0
                    // to 4096.
                    int index = (j << 10) / i;
                    return (angleTable[index] & 0xff) << 1;
                } else
                {
                    int index = (i << 10) / j;
                    return 1024 - ((angleTable[index] & 0xff) << 1);
                }
            j = -j;
            if(i >= j)
            {
                int index = (j << 10) / i;
                return 4096 - ((angleTable[index] & 0xff) << 1);
            } else
            {
                int index = (i << 10) / j;
                return 3072 + ((angleTable[index] & 0xff) << 1);
            }
        }
        i = -i;
        if(j >= 0)
            if(i >= j)
            {
                int index = (j << 10) / i;
                return 2048 - ((angleTable[index] & 0xff) << 1);
            } else
            {
                int index = (i << 10) / j;
                return 1024 + ((angleTable[index] & 0xff) << 1);
            }
        j = -j;
        if(i >= j)
        {
            int index = (j << 10) / i;
            return 2048 + ((angleTable[index] & 0xff) << 1);
        } else
        {
            int index = (i << 10) / j;
            return 3072 - ((angleTable[index] & 0xff) << 1);
        }
    }

    static int normalizeAngle(int i)
    {
        // Adds or subtracts whole turns until the magnitude is at most 2048: 5000 becomes 904 and
        // -3000 becomes 1096.
        for(; abs(i) > 2048; i += -1 * (i >= 0 ? 1 : -1) * 4096);
        return i;
    }

    static int lerpAngle(int i, int j, int k)
    {
        int l = i < j ? i : j;
        int high = i > j ? i : j;
        int direction = 1;
        int span = high - l;
        if(span > 2048)
        {
            span = 4096 - span;
            direction = -1;
        }
        // k acts as a percentage: times 10 it approximates a 1024 fraction, so 100 covers
        // 1000/1024 of the span. Spans over half a turn go the short way, e.g. i = 100, j = 4000,
        // k = 50 gives span 196, direction -1 and result 4.
        k *= 10;
        if(i == high)
            k = 1024 - k;
        int result = l + ((direction * (span * k)) >> 10);
        return normalizeAngle(result);
    }

    static int moveTowardsAngle(int i, int j, int k)
    {
        int diff = j - i;
        int step = (diff * k * 10) >> 10;
        // A nonzero k always moves at least one unit toward j, so i = 0, j = 50, k = 1 steps to 1
        // rather than 0; the difference is not wrapped around the turn.
        if(step == 0 && k > 0 && i != j)
            if(j - i < 0)
                step = -1;
            else
                step = 1;
        return i + step;
    }

    static int angleDistance(int i, int j)
    {
        // normalizeAngle already bounds the magnitude by 2048, giving the shorter separation: 100
        // and 4000 are 196 apart.
        i = abs(normalizeAngle(i - j));
        if(i > 2048)
            i = 4096 - i;
        return i;
    }

    private static int sqrtSmall(int i)
    {
        // Counts how many successive integers 0, 1, 2, ... can be subtracted from half of i + 1
        // while it stays larger; for example 12 gives 3 and 15 gives 4.
        i++;
        i >>= 1;
        int k;
        for(k = 0; i > k; i -= k++);
        return k;
    }

    // Integer square root, one result bit per step.
    public static int sqrt(int i)
    {
        if(i < 32)
            return sqrtSmall(i);
        int j = 0;
        for(int k = 15; k >= 0; k--)
        {
            int bit = 1 << k;
            // trial is (j + bit)^2 - j^2, and the bit is kept when the remainder covers it; for
            // 100, bits 8 and 2 are set, giving 10.
            int trial = (j << 1) + bit << k;
            if(i >= trial)
            {
                j |= bit;
                i -= trial;
            }
        }

        return j;
    }

    public static int sqrtScaled(int i)
    {
        // A value with a 14-bit fraction has a root with a 7-bit fraction, so the shift by 7
        // restores 14 bits; zero maps to 1, not 0.
        return i != 0 ? sqrt(i) << 7 : 1;
    }

    static void seedRandom()
    {
        setSeed((int)System.currentTimeMillis());
    }

    private static void setSeed(int i)
    {
        seed0 = i;
        // Only seed0 comes from the argument; the other three words are fixed, so equal seeds give
        // equal sequences.
        seed1 = 842502087L;
        seed2 = 3579807591L;
        seed3 = 273326509L;
    }

    // Xorshift generator; returns a non-negative value below 0x7fffffff.
    static int nextRandom()
    {
        long l = seed0 ^ seed0 << 11;
        seed0 = seed1;
        seed1 = seed2;
        seed2 = seed3;
        seed3 ^= seed3 >> 19;
        seed3 ^= l ^ l >> 8;
        l = seed3 & 0x7fffffffL;
        if(l == 0x7fffffffL)
            return nextRandom();
        else
            return (int)l;
    }

    static int randomRange(int i, int j)
    {
        if(i > j)
        {
            int tmp = i;
            i = j;
            j = tmp;
        }
        // Reversed bounds are swapped and the result lies in low to high - 1: (10, 3) yields 3 to
        // 9. Equal bounds divide by zero and throw ArithmeticException.
        int value = i + (int)((long)nextRandom() % (long)(j - i));
        if(value < i)
            value = i;
        if(value > j - 1)
            value = j - 1;
        return value;
    }

    static int randomBelow(int i)
    {
        int j = abs(nextRandom());
        if(i > 0)
            j %= i;
        return j;
    }

    static int[] newVec(int i, int j)
    {
        int vec[] = new int[2];
        vec[0] = i;
        vec[1] = j;
        return vec;
    }

    static int[] copyVec(int vec[])
    {
        int copy[] = new int[2];
        copy[0] = vec[0];
        copy[1] = vec[1];
        return copy;
    }

    static void assignVec(int vec[], int other[])
    {
        vec[0] = other[0];
        vec[1] = other[1];
    }

    static void setVec(int vec[], int i, int j)
    {
        vec[0] = i;
        vec[1] = j;
    }

    static int vecLength(int vec[])
    {
        int i = vec[0];
        int j = vec[1];
        if(i == 0)
            return abs(j);
        if(j == 0)
            return abs(i);
        // A zero component returns the other exactly; otherwise each square is shifted by 14
        // before summing, so (16384, 16384) gives sqrt(32768) = 181, shifted to 23168.
        int k = (int)(((long)i * (long)i) >> 14) + (int)(((long)j * (long)j) >> 14);
        return sqrtScaled(k);
    }

    static int vecLengthSq(int vec[])
    {
        int i = vec[0];
        int j = vec[1];
        return (int)(((long)i * (long)i) >> 14) + (int)(((long)j * (long)j) >> 14);
    }

    static void normalizeVec(int vec[])
    {
        int i = vecLength(vec);
        if(i != 0)
        {
            // Shifting left by 28, dividing and shifting back by 14 computes vec * 16384 / length;
            // (16384, 16384) becomes (11586, 11586).
            vec[0] = (int)(((long)vec[0] << 28) / (long)i >> 14);
            vec[1] = (int)(((long)vec[1] << 28) / (long)i >> 14);
        } else
        {
            vec[0] = 0;
            vec[1] = 0;
        }
    }

    static void addVec(int vec[], int other[])
    {
        vec[0] += other[0];
        vec[1] += other[1];
    }

    static void subVec(int vec[], int other[])
    {
        vec[0] -= other[0];
        vec[1] -= other[1];
    }

    static void scaleVec(int vec[], int i)
    {
        vec[0] = (int)(((long)vec[0] * (long)i) >> 14);
        vec[1] = (int)(((long)vec[1] * (long)i) >> 14);
    }

    static void divVec(int vec[], int i)
    {
        vec[0] = (int)(((long)vec[0] << 28) / (long)i >> 14);
        vec[1] = (int)(((long)vec[1] << 28) / (long)i >> 14);
    }

    static int dotVec(int vec[], int other[])
    {
        return (int)(((long)vec[0] * (long)other[0]) >> 14) + (int)(((long)vec[1] * (long)other[1]) >> 14);
    }

    static void perpVec(int vec[])
    {
        int i = vec[0];
        vec[0] = -vec[1];
        vec[1] = i;
    }

    static void rotateVec(int vec[], int i)
    {
        int j = sin(i);
        i = cos(i);
        int k = vec[0];
        int l = vec[1];
        vec[0] = (int)(((long)k * (long)j) >> 12) - (int)(((long)l * (long)i) >> 12);
        vec[1] = (int)(((long)k * (long)i) >> 12) + (int)(((long)l * (long)j) >> 12);
    }

    public static short sineTable[] = null;
    public static byte angleTable[] = null;
    public static boolean floatSin = false;
    static long seed0;
    static long seed1;
    static long seed2;
    static long seed3;

}
