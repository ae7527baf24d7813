package com.dorvetor.petram.util

/**
 * Pictures drawn in the theme colour, as SVG text for AndroidSVG.
 */
object SVGImage {
    /**
     * A person with a plus badge: creating an account.
     */
    fun signupSVG(color: String): String {
        return """<svg xmlns="http://www.w3.org/2000/svg" width="240" height="160" viewBox="0 0 240 160">
            <circle cx="108" cy="52" r="30" fill="$color"/>
            <path d="M48 150 C48 108 76 90 108 90 C140 90 168 108 168 150 Z" fill="$color"/>
            <circle cx="178" cy="112" r="26" fill="#FFFFFF" stroke="$color" stroke-width="6"/>
            <path d="M178 98 V126 M164 112 H192" stroke="$color" stroke-width="7" stroke-linecap="round"/>
            </svg>"""
    }

    /**
     * A magnifying glass over an identity card: looking up the employee record.
     */
    fun lookupSVG(color: String): String {
        return """<svg xmlns="http://www.w3.org/2000/svg" width="240" height="160" viewBox="0 0 240 160">
            <rect x="20" y="24" width="150" height="100" rx="10" fill="none" stroke="$color" stroke-width="6"/>
            <circle cx="62" cy="64" r="18" fill="$color"/>
            <path d="M36 108 C36 90 48 84 62 84 C76 84 88 90 88 108 Z" fill="$color"/>
            <path d="M100 58 H150 M100 76 H140 M100 94 H130" stroke="$color" stroke-width="6" stroke-linecap="round"/>
            <circle cx="170" cy="100" r="30" fill="#FFFFFF" fill-opacity="0.6" stroke="$color" stroke-width="8"/>
            <path d="M192 122 L222 152" stroke="$color" stroke-width="12" stroke-linecap="round"/>
            </svg>"""
    }
}
