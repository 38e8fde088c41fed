package solnotra.zpe.hypr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide table of lowered closure bodies. The lowerer registers each closure and stores only
 * the id in CREATE_CLOSURE, since an instruction operand is an int.
 */
final class HYPRLambdaRegistry {
    /**
     * Ids are indexes into this list, and nothing is ever removed, so an id stays valid for the
     * life of the process.
     */
    private static final List<LambdaDefinition> DEFINITIONS = new ArrayList<>();

    private HYPRLambdaRegistry() {
    }

    /**
     * Registers a closure plan with its captured names, in the order their values are pushed
     * before CREATE_CLOSURE, and returns its id.
     */
    static synchronized int register(HYPR.HYPRExecutionPlan plan, List<String> captures) {
        DEFINITIONS.add(new LambdaDefinition(plan, captures));
        // The first closure registered gets 0; the same plan registered twice gets two ids.
        return DEFINITIONS.size() - 1;
    }

    /**
     * Returns the definition with the given id, or null when no closure has that id.
     */
    static synchronized LambdaDefinition get(int id) {
        return id >= 0 && id < DEFINITIONS.size() ? DEFINITIONS.get(id) : null;
    }

    /**
     * A registered closure body and the names of the variables it captures.
     */
    static final class LambdaDefinition {
        final HYPR.HYPRExecutionPlan plan;
        final List<String> captures;

        private LambdaDefinition(HYPR.HYPRExecutionPlan plan, List<String> captures) {
            this.plan = plan;
            // Copied so that the caller cannot change the names after registration.
            this.captures = Collections.unmodifiableList(new ArrayList<>(captures));
        }
    }
}
