package com.ralleria.ventas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds each composable lambda once, so every caller reuses the same instance.
 */
object `ComposableSingletons$MainActivityKt` {
  /**
   * The key passed in must stay unique per lambda; false leaves the lambda untracked.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$_941531645`: (Composer, Int) -> Unit =
    composableLambdaInstance(-941531645, false, MainActivityLambda2) as (Composer, Int) -> Unit

  @Suppress("UNCHECKED_CAST")
  internal val `lambda$_882532724`: (Composer, Int) -> Unit =
    composableLambdaInstance(-882532724, false, MainActivityLambda1) as (Composer, Int) -> Unit
}
