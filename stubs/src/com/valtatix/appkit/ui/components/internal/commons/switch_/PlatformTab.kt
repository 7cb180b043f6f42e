// Stand-in for the wallet SDK's platform switch (com.valtatix.appkit.ui.components.internal.commons.switch_).
package com.valtatix.appkit.ui.components.internal.commons.switch_

enum class PlatformTab { MOBILE, WEB }
