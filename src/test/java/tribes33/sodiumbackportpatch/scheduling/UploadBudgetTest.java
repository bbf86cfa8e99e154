/*
 * Checks UploadBudget's two counters, remaining duration and remaining size, which consume lowers.
 * The budget is expected to stay available only while both counters are above zero, and it may go
 * negative. The shared UNLIMITED instance keeps reporting Long.MAX_VALUE whatever is consumed.
 */
package tribes33.sodiumbackportpatch.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class UploadBudgetTest {
    @ParameterizedTest
    @CsvSource({"9, 99, true", "10, 0, false", "0, 100, false"})
    void isAvailableOnlyWhileDurationAndSizeStayPositive(long duration, long size, boolean available) {
        // From 10 and 100, consuming 9 and 99 leaves 1 and 1, which is still available. Consuming
        // 10 and 0 leaves the duration at 0, and 0 and 100 leaves the size at 0, so both of those
        // are unavailable.
        UploadBudget budget = new UploadBudget(10L, 100L);

        budget.consume(duration, size);

        assertEquals(available, budget.isAvailable());
    }

    @Test
    void consumeMayOverdrawTheBudget() {
        UploadBudget budget = new UploadBudget(10L, 100L);

        budget.consume(15L, 130L);

        assertEquals(-5L, budget.remainingDuration());
        assertEquals(-30L, budget.remainingSize());
        assertFalse(budget.isAvailable());
    }

    @Test
    void unlimitedBudgetIgnoresConsume() {
        UploadBudget.UNLIMITED.consume(Long.MAX_VALUE, Long.MAX_VALUE);

        assertTrue(UploadBudget.UNLIMITED.isAvailable());
        assertEquals(Long.MAX_VALUE, UploadBudget.UNLIMITED.remainingDuration());
    }
}
