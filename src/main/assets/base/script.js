app.version.html=1;
