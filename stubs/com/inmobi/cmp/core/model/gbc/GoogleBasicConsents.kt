// Stand-in for InMobi CMP's Google basic consents (com.inmobi.cmp.core.model.gbc).
package com.inmobi.cmp.core.model.gbc

class GoogleBasicConsents
