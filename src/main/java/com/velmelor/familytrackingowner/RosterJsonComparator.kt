/*
 * Orders peers by id alone using natural ordering, with null ids first.
 */
package com.velmelor.familytrackingowner

import kotlin.comparisons.compareValues

class RosterJsonComparator : Comparator<OfflineTalkService.Peer> {
  override fun compare(a: OfflineTalkService.Peer, b: OfflineTalkService.Peer) =
    compareValues(a.id, b.id)
}
