/*
 * Immutable state of the optimal parse: the command chain so far, the current mode, the count of
 * literal bytes not yet turned into a LiteralCommand, and the bit cost. Each append returns a new
 * state. States can therefore be kept side by side and compared with isCheaperThan or
 * CostComparator.
 */
package bitstream.optimal;

public final class ParseState {
    public static final ParseState INITIAL = new ParseState(Command.EMPTY, 0, 0, 0);

    // Last command of the encoded chain
    public final Command command;
    // Current mode, used as index into the cost tables
    public final int mode;
    // Number of pending literal bytes, not yet encoded
    public final int length;
    // Total cost in bits, if this path was taken
    public final int cost;
    // Extra cost for length encoding, depending on value
    public final int lengthBits;

    public ParseState(Command chain, int mode, int length, int cost) {
        command = chain;
        this.mode = mode;
        this.length = length;
        this.cost = cost;
        // Header bits needed by a run of this length, matching LiteralCommand: 0 when empty, 10 up
        // to 31, 20 up to 62, 21 above.
        lengthBits = length > 62 ? 21 : (length > 31 ? 20 : (length > 0 ? 10 : 0));
    }

    public final ParseState appendLiteral(int pos) {
        Command prev = command;
        int mode = this.mode, cost = this.cost;
        if (mode == 4 || mode == 2) {
            // Switch to mode 0 before the literal bytes
            int bc = CostTables.MODE_SWITCH_CODES[mode][0];
            Command cmd = new BitsCommand(prev, bc & 0xFFFF, bc >> 16);
            cost += bc >> 16;
            prev = cmd;
            mode = 0;
        }
        // Cost of the next byte is 8 bits, plus 10 when a header opens at 0 or 31 pending. At 62,
        // one bit more is added, since 20 header bits become 21.
        cost += this.length == 0 || this.length == 31 ? 18 :
                (this.length == 62 ? 9 : 8);
        ParseState result = new ParseState(prev, mode, this.length + 1, cost);
        // A run is closed once it reaches this count, flushing at pos + 1 so the run ends with the
        // current byte.
        if (result.length == 0x81E) {
            int maxPos = pos + 1;
            return result.flushLiteral(maxPos);
        }
        return result;
    }

    public final ParseState flushLiteral(int pos) {
        if (length == 0) return this;
        // The pending bytes are the length bytes just before pos.
        Command cmd = new LiteralCommand(command, pos - length, length);
        return new ParseState(cmd, mode, 0, cost);
    }

    public final boolean isCheaperThan(ParseState s) {
        int cost = this.cost;
        // Adds the switch bits to reach s's mode and the header difference, so 10 pending against
        // 40 adds 10 bits, and a longer run than s's nonempty one adds 10. Equal cost counts as
        // cheaper.
        int bc = CostTables.MODE_SWITCH_CODES[mode][s.mode];
        cost += (bc >> 16);
        // Length encoding also depends on length value
        if (length < s.length) {
            cost += s.lengthBits - lengthBits;
        } else if (length > s.length && s.length > 0) {
            cost += 10;
        }
        return cost <= s.cost;
    }

    public final ParseState appendBits(int targetMode, int bits) {
        int cost = this.cost;
        Command cmd = command;
        int mode = this.mode;
        if (targetMode != mode) {
            int bc = CostTables.MODE_SWITCH_CODES[mode][targetMode];
            cmd = new BitsCommand(cmd, bc & 0xFFFF, bc >> 16);
            cost += bc >> 16;
        }
        // Mode 2 codes take 4 bits, other modes 5; the new state has no pending literal bytes.
        int length = targetMode == 2 ? 4 : 5;
        cmd = new BitsCommand(cmd, bits, length);
        return new ParseState(cmd, targetMode, 0, cost + length);
    }

    public final ParseState appendDistanceCode(int distBits, int extraBits) {
        Command cmd = command;
        int mode = this.mode;
        int extra = mode == 2 ? 4 : 5;
        cmd = new BitsCommand(cmd, CostTables.SHIFT_TABLE[mode][distBits], extra);
        cmd = new BitsCommand(cmd, extraBits, 5);
        return new ParseState(cmd, this.mode, 0, cost + extra + 5);
    }

    @Override
    public final String toString() {
        return String.format("%s bits=%d bytes=%d",
                CostTables.MODE_NAMES[mode],
                cost,
                length);
    }
}
