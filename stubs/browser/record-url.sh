#!/bin/sh
# Stands in for the default web browser on the test desktop: registered for http and https with
# xdg-mime, it records each address it is asked to open, one a line, in the file named by
# RENSAVIK_BROWSER_LOG (default: target/stubs/browser/opened.txt).
log="${RENSAVIK_BROWSER_LOG:-$(dirname "$0")/../../target/stubs/browser/opened.txt}"
mkdir -p "$(dirname "$log")"
for url in "$@"; do
  printf '%s\n' "$url" >> "$log"
done
