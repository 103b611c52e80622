package com.priralia.ui.profile

/**
 * Gson target for the matching response. The users property must match the JSON key, and each
 * entry becomes one PriraLiaUser.
 */
class GsonParse{
    var users: List<HashMap<String,Any>>? = null
}
