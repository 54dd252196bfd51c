// Stand-in for the app runtime's UTSObject and JsonNotNull, which are not served: the base of the
// module's parameter types, and the mark on fields that JSON may not leave null.
package io.dcloud.uts

open class UTSObject

annotation class JsonNotNull
