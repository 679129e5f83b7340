/*
 * Keeps a per-thread stack of NSession values. pushSession and popSession must be called in pairs,
 * and session returns the top of the stack, or null when it is empty. runWithSession pops in a
 * finally block, so the stack is restored even when the action throws.
 */
package net.obnevex.nops.util;

import java.util.Stack;

import net.obnevex.nuts.core.NSession;
import net.obnevex.nuts.util.NAssert;

public class SessionContext {
    /**
     * A child thread starts with a copy of its parent's stack, so each thread pushes and pops its
     * own.
     */
    private static InheritableThreadLocal<Stack<NSession>> sessionStack = new InheritableThreadLocal<>() {
        @Override
        protected Stack<NSession> childValue(Stack<NSession> parentValue) {
            return (Stack<NSession>) parentValue.clone();
        }
    };

    private static Stack<NSession> sessionsStack() {
        Stack<NSession> u = sessionStack.get();
        if (u == null) {
            u = new Stack<>();
            sessionStack.set(u);
        }
        return u;
    }

    public static NSession session() {
        Stack<NSession> s = sessionsStack();
        return s.isEmpty() ? null : s.peek();
    }

    public static void runWithSession(NSession s, Runnable action) {
        pushSession(s);
        try {
            action.run();
        } finally {
            popSession();
        }
    }

    public static NSession pushSession(NSession s) {
        NAssert.requireNamedNonNull(s, "session");
        sessionsStack().push(s);
        return s;
    }

    public static NSession popSession() {
        return sessionsStack().pop();
    }
}
