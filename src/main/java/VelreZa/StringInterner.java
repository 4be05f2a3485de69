/*
 * Interns ranges of a StringBuffer so that equal character runs share one String instance. intern
 * hashes the range with a seed taken from ReaderFactory, walks one bucket of a chained hash table,
 * and allocates a substring only on a miss. The table starts with 32 buckets and doubles as
 * entries are added.
 */
package VelreZa;

class StringInterner {
    private Entry[] table;
    private int size;
    private int mask;
    private int seed;

    public StringInterner() {
        mask = 31;
        table = new Entry[mask+1];
        seed = (int) ReaderFactory.getSeed();
    }

    public String intern(StringBuffer sb, int start, int end) {
        String s;
        int len = end-start;

        // Empty or inverted ranges return the empty literal without touching the table.
        if (len <= 0)
            return "";

        // Seed and length are mixed in first, then each character is folded in with a left shift
        // by 7; the final right shifts move high bits into the low bits that the mask keeps.
        int hash = seed + len + (sb.charAt(start) ^ ((seed+len) << 7));

        for (int i=start+1; i<end; i++) {
            hash += (sb.charAt(i) ^ (hash << 7));
        }

        hash -= hash >> 17;
        hash -= hash >> 11;
        hash -= hash >> 5;

        for (Entry e = table[hash & mask]; e != null; e = e.next) {
            // The stored hash is compared first, so characters are checked only when the full hash
            // matches.
            if (e.hash == hash && matchesAt(e.text, sb, start, end))
                return e.text;
        }

        s = sb.substring(start, end);

        return addEntry(s, hash);
    }

    private String addEntry(String s, int hash) {
        int loc = hash & mask;
        Entry entry = new Entry(s, hash, table[loc]);

        table[loc] = entry;

        // Grows when the count before the increment equals the mask: with 32 buckets (mask 31) the
        // 32nd entry triggers a resize to 64 buckets.
        if (size++ == mask)
            resize();

        return s;
    }

    private void resize() {
        // This local mask shadows the field until it is stored at the end.
        int mask = (this.mask << 1) + 1;
        Entry[] resized = new Entry[mask+1];

        for (int j=0; j<table.length; j++) {
            Entry e;
            int loc;

            for (e = table[j]; e != null;) {
                // Entries are relinked, not copied, and placed by their stored hash under the new
                // mask, so no text is hashed again.
                loc = e.hash & mask;
                Entry next = e.next;
                e.next = resized[loc];
                resized[loc] = e;
                e = next;
            }
        }

        table = resized;
        this.mask = mask;
    }

    public static boolean matchesAt(String s, StringBuffer sb, int start, int end) {
        int len = end-start;

        if (len != s.length()) return false;

        for (int j=0; j<len; j++) {
            if (s.charAt(j) != sb.charAt(start + j))
                return false;
        }
        return true;
    }
    
    class Entry {
        public String text;
        public int hash;
        public Entry next;

        public Entry(String text, int hash, Entry next) {
            this.text = text;
            this.hash = hash;
            this.next = next;
        }
    }
}
