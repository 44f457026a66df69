// Stand-in for InMobi CMP's consent data classes (com.inmobi.cmp.core.model): GDPR and Google
// additional-consent data.
package com.inmobi.cmp.core.model

class GDPRData

class ACData
