package unnamed;

/**
 * Inclusive range with a start and an end, read from and written as "start-end".
 */
public final class ArchiveInfo
{
    public Long start = null;
    public Long end = null;

    public ArchiveInfo(long start, long end)
    {
        this.start = new Long(start);
        this.end = new Long(end);
    }

    /**
     * Parses "start-end", for example "0-499" gives start 0 and end 499. A string with no '-' or
     * with an empty side leaves a bound null and is rejected below.
     */
    public ArchiveInfo(String rangeString)
    {
        if (rangeString != null)
        {
            int index = rangeString.indexOf('-');
            // A leading '-' (index 0) leaves start null, so "-5" is rejected rather than read as a
            // negative bound.
            if (index > 0)
            {
                start = ArgValues.toLong(rangeString.substring(0, index));
            }
            if (index >= 0)
            {
                end = ArgValues.toLong(rangeString.substring(index + 1));
            }
        }
        if (this.start == null || this.end == null)
        {
            throw new IllegalArgumentException("Range string is invalid: " + rangeString);
        }
    }

    /**
     * Returns the inclusive length of the range, or null if a bound is missing.
     */
    public final Long getLength()
    {
        if (start == null || end == null)
        {
            return null;
        }
        else
        {
            // Both ends count, so 0-499 gives 500.
            return new Long(end.longValue() - start.longValue() + 1);
        }
    }

    public final String toRangeString()
    {
        boolean rangeValid = (start != null || start != null);
        if (!rangeValid)
        {
            return null;
        }
        else
        {
            String ret = "";
            if (start != null)
            {
                ret += start.toString();
            }
            ret += '-';
            if (end != null)
            {
                ret += end.toString();
            }
            return ret;
        }
    }
}
