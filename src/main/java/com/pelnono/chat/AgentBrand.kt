/*
 * Bundles a name, an icon number and the model choices offered under it.
 */
package com.pelnono.chat

class AgentBrand(
    val name: String,
    val icon: Int,
    val choices: List<ModelChoice>,
)
