/*
 * Resolves resource paths against one fixed prefix to read bytes or get a URI; the empty nested
 * objects only serve as receivers for the resource extension properties.
 */
package fenriria.app.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@OptIn(InternalResourceApi::class)
internal object Res {
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/fenriria.app.shared.generated.resources/" + path)

  fun getUri(path: String): String = getResourceUri("composeResources/fenriria.app.shared.generated.resources/" + path)

  object drawable

  object string

  object array

  object plurals

  object font
}
