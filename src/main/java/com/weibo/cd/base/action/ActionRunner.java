package com.weibo.cd.base.action;

/**
 * An action of calling a service, rending, etc
 * can only be performed,
 * only when all the factors has been fulfilled.
 * <p>
 * For example:<br>
 * In order to set the user profile, the user should be logged in
 * and have set username at first.
 * <p>
 * In order to create an order, the user should be logged in,
 * the address should be filled, and the account balance should be updated,
 * etc.
 * <p>
 * So the {@code set user profile} is an action,
 * and the {@code logged in},
 * {@code username should be set},
 * {@code address should be filled},
 * and {@code the account balance should be updated}
 * are all factors needed for such the action,
 * and is the same with {@code create order}.
 * <p>
 * Important to notice,
 * This {@link ActionRunner} only accept on definite action once in a time,
 * and not support concurrent action adding. A separate runner can be
 * created by the method newInstance().
 * The memory release should be implemented manually when
 * ActionRunner model users destroyed.
 *
 * @see FactorChain
 */
public class ActionRunner implements FactorCallback {

    /**
     * Lazily created and not synchronized, so it should be reached from one thread only.
     */
    private static ActionRunner instance;

    public static ActionRunner getInstance() {
        if (instance == null) {
            instance = new ActionRunner();
        }
        return instance;
    }

    public static ActionRunner newInstance() {
        return new ActionRunner();
    }

    private FactorChain chain;

    private ActionRunner() {
        chain = new FactorChain();
    }

    /**
     * Returns this so a new chain can be built fluently after clearing.
     */
    public ActionRunner clear() {
        chain.reset();
        return this;
    }

    /**
     * Replaces any action already set; a chain holds only one action.
     */
    public ActionRunner addAction(Action action) {
        chain.setAction(action);
        return this;
    }

    // The chain calls under the names DelayAction's callers use.
    public ActionRunner reset() {
        return clear();
    }

    public ActionRunner create() {
        return clear();
    }

    public ActionRunner setAction(Action action) {
        return addAction(action);
    }

    public void start() {
        proceed();
    }

    public ActionRunner addFactor(Factor factor) {
        // Factors already valid are skipped, so an action whose factors are all met runs on the
        // first proceed().
        if (!factor.isValid()) {
            chain.addFactor(factor);
        }
        return this;
    }

    public void proceed() {

        // Stops here while the current factor is still unmet; its callback or a later proceed()
        // call retries.
        Factor factorNow = chain.getCurrentFactor();
        if (factorNow != null && !factorNow.isValid()) {
            return;
        }

        if (chain.hasFactors()) {

            // Each factor is polled once, so one that fails after doAction is retried only through
            // the current-factor check.
            Factor next = chain.pollFactor();
            chain.setCurrentFactor(next);
            next.doAction(this);

        } else {

            Action action = chain.getAction();
            // With no action set, an empty chain does nothing and is not cleared.
            if (action != null) {
                action.execute();
                // Clearing after execute means a second proceed() will not run the action again.
                clear();
            }
        }
    }

    @Override
    public void onSuccess() {
        proceed();
    }

    /**
     * A factor failed: the chain and its action are dropped.
     */
    @Override
    public void onInterrupt() {
        clear();
    }
}
