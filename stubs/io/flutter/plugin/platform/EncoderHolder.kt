// Stand-in for the host app's class that holds the upload's encoder settings.
package io.flutter.plugin.platform

import json.EncoderSettings

class EncoderHolder(val settings: EncoderSettings)
