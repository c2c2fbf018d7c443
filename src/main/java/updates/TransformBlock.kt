/*
 * Adapts a Callable2 into a SuspendBlock: invoke passes both arguments straight to the wrapped
 * transform and returns what it returns.
 */
package updates

import async.Resumable
import coroutines.SuspendBlock
import functions.Callable2

class TransformBlock(private val transform: Callable2, completion: Resumable?, val kind: Int) : SuspendBlock(completion) {
    override fun invoke(a: Any?, b: Any?) = transform.invoke(a, b)
}
