/*
 * Builds, on each call, the outward subtask link of an issue: a DirectedLink on the subtask link
 * type together with an IssuesView anchored on the issue's entity. The view's iterable maps the
 * linked issues one by one to LinkNameTargetOutward entries through a wrapping iterator, without
 * building a list first. It mirrors the parent-link lambda, differing only in direction and in the
 * boolean flag set on each entry.
 */
package jetbrains.charisma.persistent

// Outward subtask link: the subtasks of this issue.
internal class IssueSubtasksLinkLambda(private val issue: jetbrains.charisma.persistent.Issue) : Function0<jetbrains.charisma.persistent.link.IssueLink> {
    override fun invoke(): jetbrains.charisma.persistent.link.IssueLink {
        val prototype = jetbrains.charisma.persistent.issueLinkTypeAux.subtask
        val subtask = jetbrains.charisma.links.persistent.DirectedLink(prototype, jetbrains.charisma.links.persistent.LinkDirection.OUTWARD)
        return jetbrains.charisma.persistent.link.IssueLink(
                object : jetbrains.charisma.smartui.panel.links.IssuesView(issue.entity, Integer.MAX_VALUE) {
                    override fun getIterable(): Iterable<jetbrains.charisma.links.persistent.LinkNameTargetOutward> {
                        // The linked issues are fetched once per getIterable call; each iterator
                        // created from the returned Iterable reuses that result.
                        val linkedIssues = jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil.getLinkedIssues(this@IssueSubtasksLinkLambda.issue.entity, subtask)
                        return object : Iterable<jetbrains.charisma.links.persistent.LinkNameTargetOutward> {
                            override fun iterator(): Iterator<jetbrains.charisma.links.persistent.LinkNameTargetOutward> {
                                val itr = linkedIssues.iterator()
                                return object : Iterator<jetbrains.charisma.links.persistent.LinkNameTargetOutward> {
                                    override fun next(): jetbrains.charisma.links.persistent.LinkNameTargetOutward {
                                        val it = itr.next()
                                        // Passing true flags each entry as outward, consistent
                                        // with the OUTWARD direction above; every entry carries
                                        // the "Subtask" label and the same prototype.
                                        return jetbrains.charisma.links.persistent.LinkNameTargetOutward("Subtask", it, true, prototype)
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
