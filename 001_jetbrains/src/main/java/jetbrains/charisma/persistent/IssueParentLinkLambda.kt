/*
 * Builds, on each call, the inward subtask link of an issue by pairing a DirectedLink on the
 * subtask link type with an IssuesView over the issue's entity. The view's iterable does not copy
 * the linked issues into a list; a wrapping iterator turns each one into a LinkNameTargetOutward
 * labelled "Subtask" as it is reached. Only the direction and the boolean flag passed to each
 * entry set it apart from the subtasks lambda.
 */
package jetbrains.charisma.persistent

// Inward subtask link: the issues this issue is a subtask of.
internal class IssueParentLinkLambda(private val issue: jetbrains.charisma.persistent.Issue) : Function0<jetbrains.charisma.persistent.link.IssueLink> {
    override fun invoke(): jetbrains.charisma.persistent.link.IssueLink {
        val prototype = jetbrains.charisma.persistent.issueLinkTypeAux.subtask
        val subtask = jetbrains.charisma.links.persistent.DirectedLink(prototype, jetbrains.charisma.links.persistent.LinkDirection.INWARD)
        return jetbrains.charisma.persistent.link.IssueLink(
                object : jetbrains.charisma.smartui.panel.links.IssuesView(issue.entity, Integer.MAX_VALUE) {
                    override fun getIterable(): Iterable<jetbrains.charisma.links.persistent.LinkNameTargetOutward> {
                        // getLinkedIssues runs once per getIterable call, and every iterator made
                        // from the returned Iterable walks that same result.
                        val linkedIssues = jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil.getLinkedIssues(this@IssueParentLinkLambda.issue.entity, subtask)
                        return object : Iterable<jetbrains.charisma.links.persistent.LinkNameTargetOutward> {
                            override fun iterator(): Iterator<jetbrains.charisma.links.persistent.LinkNameTargetOutward> {
                                val itr = linkedIssues.iterator()
                                return object : Iterator<jetbrains.charisma.links.persistent.LinkNameTargetOutward> {
                                    override fun next(): jetbrains.charisma.links.persistent.LinkNameTargetOutward {
                                        val it = itr.next()
                                        // Passing false marks each entry as not outward, matching
                                        // the INWARD direction; all entries share the "Subtask"
                                        // label and the same link-type prototype.
                                        return jetbrains.charisma.links.persistent.LinkNameTargetOutward("Subtask", it, false, prototype)
                                    }

                                    override fun hasNext(): Boolean {
                                        return itr.hasNext()
                                    }
                                }
                            }
                        }
                    }
                }, subtask)
    }
}
