/*
 * Checks that a factor chain asks only the factors that are not yet valid, runs the action once
 * when all of them pass, and drops the action for good when one interrupts. It is tested through
 * both DelayAction and ActionRunner.
 */
package com.weibo.cd.base.action

import org.junit.Assert.assertEquals
import org.junit.Test

class ActionRunnerTest {

    /**
     * isValid reports `valid`. A passing doAction turns the factor valid and continues, while a
     * failing one interrupts, and `asked` counts the doAction calls.
     */
    private class StepFactor(var valid: Boolean, val pass: Boolean) : Factor {
        var asked = 0
        override fun isValid() = valid
        override fun doAction(callback: ChainCallback) {
            asked++
            if (pass) {
                valid = true
                callback.onContinue()
            } else {
                callback.onInterrupt()
            }
        }
    }

    @Test
    fun actionRunsOnceWhenEveryFactorPasses() {
        var runs = 0
        val met = StepFactor(valid = true, pass = true)
        val login = StepFactor(valid = false, pass = true)
        val runner = DelayAction.newInstance().reset().addFactor(met).addFactor(login).setAction { runs++ }
        runner.start()
        // The second start must not run the action again.
        runner.start()
        assertEquals(1, runs)
        // `met` was already valid, so its doAction is never called.
        assertEquals(0, met.asked)
        assertEquals(1, login.asked)
    }

    @Test
    fun failedFactorStopsTheChainAndDropsTheAction() {
        var runs = 0
        val failing = StepFactor(valid = false, pass = false)
        val after = StepFactor(valid = false, pass = true)
        val runner = ActionRunner.newInstance().clear().addFactor(failing).addFactor(after).addAction { runs++ }
        runner.proceed()
        // Met later (say, logged in afterwards): the dropped chain does not pick up again.
        failing.valid = true
        // Proceeding again after the interrupt does not resume the chain.
        runner.proceed()
        assertEquals(0, runs)
        assertEquals(1, failing.asked)
        // `after` is never reached, because the chain stops at the factor that interrupted.
        assertEquals(0, after.asked)
    }
}
