import java.util.Vector;

// Vector that can sort its SmsMessage or Contact2 elements
public class SortableVector extends Vector {
    /**
     * The comparison is chosen by the first element only. All elements must share its type or
     * copyInto throws ArrayStoreException; any other type leaves the order unchanged.
     */
    public void sort() {
        if(this.size() > 0) {
            Object type = this.firstElement();

            // Pick the comparison by the type of the elements
            if(type instanceof SmsMessage) {
                SmsMessage[] srcA = new SmsMessage[this.size()];
                SmsMessage[] dest = new SmsMessage[this.size()];
                // Both arrays must start with the same contents, because the merge sort swaps
                // their roles at each level.
                this.copyInto(srcA);
                this.copyInto(dest);

                mergeSortMessages(srcA, dest, 0, srcA.length);
                srcA = null;

                for(int i = 0; i < dest.length; i++) {
                    // setElementAt keeps the size, so the vector is overwritten in place in sorted
                    // order.
                    this.setElementAt(dest[i], i);
                }

                dest = null;
            }
            else if(type instanceof Contact2) {
                Contact2[] srcA = new Contact2[this.size()];
                Contact2[] dest = new Contact2[this.size()];
                this.copyInto(srcA);
                this.copyInto(dest);

                mergeSortContacts(srcA, dest, 0, srcA.length);
                srcA = null;

                for(int i = 0; i < dest.length; i++) {
                    this.setElementAt(dest[i], i);
                }

                dest = null;
            }
        }
    }

    /**
     * Merge sort of dest from lo (inclusive) to hi (exclusive).
     * srcA must hold a copy of the same elements and is used as scratch space.
     */
    private void mergeSortMessages(SmsMessage[] srcA, SmsMessage[] dest,
            int lo, int hi) {
        int l = hi - lo;

        SmsMessage[] src = null;
        // Runs shorter than 7 use insertion sort.
        if(l < 7) {
            for(int i = lo; i < hi; i++) {
                // compareByTimestamp is -1 when the earlier element's timestamp is lower or equal,
                // so newer messages move left. Timestamps 1, 3, 2 become 3, 2, 1, and equal
                // timestamps are swapped too.
                for(int j = i; j > lo && dest[j - 1].compareByTimestamp(dest[j]) < 0; j--) {
                    SmsMessage swap = dest[j];

                    dest[j] = dest[j - 1];
                    dest[j - 1] = swap;
                }
            }

            return;
        }

        // Recursively sort halves of dest into srcA
        int mid = (lo + hi) >> 1;

        // Halves are sorted into srcA using dest as scratch, which is why both must hold the same
        // elements on entry.
        mergeSortMessages(dest, srcA, lo, mid);
        mergeSortMessages(dest, srcA, mid, hi);

        // If list is already sorted, just copy from src to dest. This
        //Optimization results in faster sorts for near ordered lists.
        if(srcA[mid-1].compareByTimestamp(srcA[mid]) >= 0) {
            // Reached when the left half's last timestamp is strictly newer than the right half's
            // first; ties still merge.
            System.arraycopy(srcA, lo, dest, lo, l);

            return;
        }

        // Merge sorted halves (now in srcA) into dest
        for(int d = lo, p = lo, q = mid; d < hi; d++) {
            // Takes from the right half when the left is exhausted or not newer, so equal
            // timestamps come from the right first.
            if(q < hi && (p >= mid || srcA[p].compareByTimestamp(srcA[q]) < 0)) {
                dest[d] = srcA[q++];
            }
            else {
                dest[d] = srcA[p++];
            }
        }
    }


    /**
     * Same scheme, but compareByName is reversed, so contacts end up ascending by full name with
     * case-sensitive String order. "Ann Ray" sorts before "Bob Lee".
     */
    private void mergeSortContacts(Contact2[] srcA, Contact2[] dest,
            int lo, int hi) {
        int l = hi - lo;

        if(l < 7) {
            for(int i = lo; i < hi; i++) {
                // Swaps only when the later name is strictly smaller, so equal names keep their
                // order.
                for(int j = i; j > lo && dest[j - 1].compareByName(dest[j]) < 0; j--) {
                    Contact2 swap = dest[j];

                    dest[j] = dest[j - 1];
                    dest[j - 1] = swap;
                }
            }

            return;
        }

        // Recursively sort halves of dest into srcA
        int mid = (lo + hi) >> 1;

        mergeSortContacts(dest, srcA, lo, mid);
        mergeSortContacts(dest, srcA, mid, hi);

        // If list is already sorted, just copy from src to dest. This
        //Optimization results in faster sorts for near ordered lists.
        if(srcA[mid-1].compareByName(srcA[mid]) >= 0) {
            // Reached when the halves are already ascending, including equal names at the
            // boundary.
            System.arraycopy(srcA, lo, dest, lo, l);

            return;
        }

        // Merge sorted halves (now in srcA) into dest
        for(int d = lo, p = lo, q = mid; d < hi; d++) {
            // Takes from the right only when its name is strictly smaller, so equal names keep
            // left-first order.
            if(q < hi && (p >= mid || srcA[p].compareByName(srcA[q]) < 0)) {
                dest[d] = srcA[q++];
            }
            else {
                dest[d] = srcA[p++];
            }
        }
    }
}
