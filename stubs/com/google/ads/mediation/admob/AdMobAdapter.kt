// Stand-in for Google Mobile Ads' AdMob adapter, which no registry here serves: only a key for the
// network extras of an ad request.
package com.google.ads.mediation.admob

class AdMobAdapter
