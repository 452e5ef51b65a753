/*
 * A Coil decoder factory that gives every request an SvgDecoder over the fetched source and the
 * request options; every branch of kind, including unknown kinds, builds the same decoder.
 */
package app.listeners

import coil.ImageLoader
import coil.decode.Decoder
import coil.decode.SvgDecoder
import coil.fetch.SourceResult
import coil.request.Options

class SvgDecoderFactory(
    val kind: Int,
) : Decoder.Factory {
    override fun create(
        result: SourceResult,
        options: Options,
        loader: ImageLoader,
    ): Decoder = when (kind) {
        2 -> SvgDecoder(result.source, options)
        1 -> SvgDecoder(result.source, options)
        0 -> SvgDecoder(result.source, options)
        6 -> SvgDecoder(result.source, options)
        7 -> SvgDecoder(result.source, options)
        else -> SvgDecoder(result.source, options)
    }
}
