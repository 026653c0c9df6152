/*
 * Follows one stream of g readings with millisecond times. A fall below 0.35 g that lasts at least
 * 120 ms arms a 1.5 s window, and a reading of 2.8 g inside that window counts as the hit.
 */
package com.velmelor.familytrackingowner

// Reports an impact after a short free fall followed by a strong hit, or after a sustained strong reading.
class ImpactDetector {
    private var lastImpact = -1L; private var fall = -1L; private var armed = -1L; private var sustained = -1L
    /**
     * Infinite, NaN and negative readings are dropped, and every sample within 180 s of a reported
     * impact returns false.
     */
    fun sample(g:Double,ms:Long):Boolean{if(g.isInfinite()||g.isNaN()||g<0)return false; if(lastImpact>=0&&ms-lastImpact<180_000)return false
        if(g<.35){if(fall<0)fall=ms}else if(fall>=0){if(ms-fall>=120)armed=ms+1500; fall=-1}
        if(g>=3.5){if(sustained<0)sustained=ms}else sustained=-1
        val strong=g>=2.8&&armed>=ms; val ongoing=sustained>=0&&ms-sustained>=40
        if(strong||ongoing){lastImpact=ms; fall=-1;armed=-1;sustained=-1;return true}
        return false}
}
