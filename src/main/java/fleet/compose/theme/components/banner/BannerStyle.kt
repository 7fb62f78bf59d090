/*
 * Lists the visual variants a banner can be drawn in.
 */
package fleet.compose.theme.components.banner

enum class BannerStyle {
  PRIMARY,
  DANGEROUS,
  WARNING,
  POSITIVE,
  AI
}
