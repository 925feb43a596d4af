int facycam_placeholder;
