/*
 * Two Base64-encoded RSA public keys kept as compile-time string constants, OFFLINE and UPDATES,
 * with no parsing or verification logic in this object itself.
 */
package com.velmelor.familytrackingowner

/**
 Android-compatible X.509/SubjectPublicKeyInfo RSA public keys.
 */
object SecurityKeys { const val OFFLINE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu9LIMU/aq4HHqsJoeyutCNcaUFEJo1dvscMoiqyPwwI7ANgGyi+KWIdRapTfKZbl3ZyWH28AXeQvrMoevvQ9xN8PCj750tpJvi1ddvHlMOMViIuTTPaJSHcQeKy4yJwTP3P6zQwyFdIRRa13f+I7ghEPqUrdFNE0IbVLwVS1P1F/jvvZbH+OaIrgva37RkPQVy336UEt8GY+TFlltc4v5HEX4REi3V9FEQdPWh0OWSjBVPkfumciKEr3tA6cPxvWD9etrgO/B2OTDGM79EGGiEJFEKjkIEh1jHd3U4MIlNrDzYeP+dI6aOciug7fX6QY0wmpSOAweGgmZQntJOi8gwIDAQAB"
/**
 * Because this is a const val, the string is inlined at each use site at compile time rather than
 * read from the object at runtime.
 */
const val UPDATES = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5n87t/tnGoQ3mPgmpJlMpvrQaoVS3NZ0jQNoH8vHyw+otx2Z3Ok6nvBTD1R7RAwFwGON7nXTslc6pGp4hssLeLyRlvy3q1oSXdJXd8eMYfr64IHW1uHkWEVOOAMLo6R3qQTCTzI7v5Zh7KUHzBW0zYCDL6TzEZMT9gqr30TKw6bNMtqRx6PGvjf46E/BWrMLl/zTvmD6DM/eJb36LbvmemdhvNXSHLtp8GQ6BuTCR6xW6iRlZAN0cpLhiWx2IQ5DrXYPtnVT1IDVRPW0oYhjLT/sQT4Hjc2ISHW81geKwJVI4sREADDNowqE2st/Fx+VbxX1jEb6S8NNZRzyoi1kaQIDAQAB"
 }
