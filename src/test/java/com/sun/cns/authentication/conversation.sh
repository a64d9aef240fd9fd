#!/bin/sh
# Stands in for embedded_su in AuthenticationDialogTest: one CONV with each PAM
# message type, then SUCCESS when the two replies come back in panel order.
while IFS= read -r line && [ "$line" != . ]; do :; done
printf 'CONV 3\nPAM_TEXT_INFO\nfirst line\nsecond line\n.\nPAM_PROMPT_ECHO_ON\nName:\n.\nPAM_PROMPT_ECHO_OFF\nCode:\n.\n'
IFS= read -r name
IFS= read -r code
if [ "$name $code" = "alice 1234" ]; then echo SUCCESS; else printf 'ERROR\n%s\n.\n' "$name $code"; fi
