/*
 * Fixed set of four screen directions with codes 0 UP, 1 RIGHT, 2 DOWN, 3 LEFT, numbered
 * clockwise. Rotation and opposite map each code to another constant, in effect code+1, code+3 and
 * code+2 modulo 4. The constructor is private and equals is not overridden, so the four constants
 * are the only instances and can be compared with ==.
 */
package app.geometry;

public final class Direction
{

    private final int code;

    private Direction(int code)
    {
        this.code = code;
    }

    /**
     * UP→RIGHT→DOWN→LEFT→UP, which is code+1 modulo 4; e.g. LEFT (3) wraps to UP (0).
     */
    public Direction rotateClockwise()
    {
        switch(this.code)
        {
            case 0:
                return Direction.RIGHT;
            case 1:
                return Direction.DOWN;
            case 2:
                return Direction.LEFT;
            case 3:
                return Direction.UP;
        }

        // None of the four constants gets here; the throw satisfies the compiler because the
        // switch covers only four int values.
        throw new IllegalArgumentException("Invalid direction: " + this.code);
    }

    /**
     * The inverse of rotateClockwise, i.e. code+3 modulo 4: UP (0) goes to LEFT (3).
     */
    public Direction rotateCounterClockwise()
    {
        switch(this.code)
        {
            case 0:
                return Direction.LEFT;
            case 1:
                return Direction.UP;
            case 2:
                return Direction.RIGHT;
            case 3:
                return Direction.DOWN;
        }

        throw new IllegalArgumentException("Invalid direction: " + this.code);
    }

    /**
     * code+2 modulo 4, so applying it twice returns the starting constant.
     */
    public Direction opposite()
    {
        switch(this.code)
        {
            case 0:
                return Direction.DOWN;
            case 1:
                return Direction.LEFT;
            case 2:
                return Direction.UP;
            case 3:
                return Direction.RIGHT;
        }

        throw new IllegalArgumentException("Invalid direction: " + this.code);
    }

    /**
     * Odd codes are the left and right directions.
     */
    public boolean isHorizontal()
    {
        return this.code == 1 || this.code == 3;
    }

    public boolean isVertical()
    {
        return this.code == 0|| this.code == 2;
    }

    public int getCode()
    {
        return this.code;
    }

    /**
     * One arrow character per direction, pointing the way the direction faces.
     */
    public String toString()
    {
        switch(this.code)
        {
            case 0:
                return "^";
            case 1:
                return ">";
            case 2:
                return "v";
            case 3:
                return "<";
        }

        throw new IllegalArgumentException("Invalid direction: " + this.code);
    }

    public static final Direction UP = new Direction(0);
    public static final Direction RIGHT = new Direction(1);
    public static final Direction DOWN = new Direction(2);
    public static final Direction LEFT = new Direction(3);

}
