// Stand-in for InMobi CMP's US regulations consent data (com.inmobi.cmp.core.model.mspa).
package com.inmobi.cmp.core.model.mspa

class USRegulationData
