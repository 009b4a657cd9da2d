package jetbrains.youtrack.commands.rest

import jetbrains.gap.resource.metadata.DelegateProvider

// Not-null property delegate whose value is computed by the given getter
fun <T : Base, Base : DelegateProvider<in Base>, Target : Any> T.notNullLazy(getter: () -> Target) = NotNullLazy(getter)
